/*
 * Holds string constants for trace data: camelCase keys, readable labels, fixed result and match
 * values, and masked Authorization header texts. The class has no state or methods. Each field is
 * a compile-time constant, so Java copies its value into each using class at compile time. A
 * changed value takes effect there only after those classes are recompiled.
 */
package com.zallador.apigateway.runtime.tracer;

/**
 * Common constants used to capture various trace informations in different modules 
 *
 */
public class TracerConstants {

	/**
	 * Keys are camelCase forms of the constant names, for example POLICY_CONFIG is policyConfig;
	 * EXTERNAL_URL keeps URL upper-case as externalURL.
	 */
	public static final String POLICY_CONFIG = "policyConfig";
	public static final String HEADERS = "headers";
	public static final String PAYLOAD = "payload";
	public static final String PAYLOAD_MIME_TYPE = "payloadMimeType";
	public static final String URL = "url";
	public static final String RESOURCE_PATH = "resourcePath";
	public static final String METHOD = "method";
	public static final String STATUS_CODE = "statusCode";
	public static final String CLIENT_REQUEST_RESPONSE = "clientRequestResponse";
	public static final String OPERATION = "operation";
	public static final String EXTERNAL_URL = "externalURL";
	public static final String EXTERNAL_CALL_TYPE = "externalCallType";
	public static final String QUERY_PARAMETERS = "queryParameters";
	/**
	 * Unlike the keys above, this value is upper-case with underscores.
	 */
	public static final String NATIVE_SERVICE_CALL = "NATIVE_SERVICE_CALL";
	/**
	 * From here on most values are readable labels with spaces and capitals, so any comparison
	 * against them must match character for character.
	 */
	public static final String ALLOW_ANONYMOUS = "Allow anonymous";
	public static final String APP_LOOKUP_CONDITION = "Application Lookup condition";
	public static final String IDENTIFICATION_TYPE = "Identification Type";
	public static final String EXPRESSIONS = "Expressions";
	/**
	 * EXPRESSION, AND and OR are upper-case values, separate from the label EXPRESSIONS above.
	 */
	public static final String EXPRESSION = "EXPRESSION";
	public static final String AND = "AND";
	public static final String OR = "OR";
	public static final String NA = "Not applicable";
	public static final String PROTOCOL = "Protocol";
	public static final String SOAP_VERSION = "SOAP version";
	public static final String TRANSPORT_PROTOCOL_FROM_CLIENT = "Transport protocol from client";
	public static final String SOAP_VERSION_FROM_CLIENT = "SOAP version from client";
	public static final String RESULT = "Result";
	/**
	 * Upper-case outcome values, placed beside the RESULT and REASON labels.
	 */
	public static final String RESULT_SUCCESS = "SUCCESS";
	public static final String RESULT_FAILURE = "FAILURE";
	public static final String REASON = "Reason";	
	/**
	 * Version labels, worded differently from the SOAP_VERSION label itself.
	 */
	public static final String SOAP_1_1 = "SOAP 1.1";
	public static final String SOAP_1_2 = "SOAP 1.2";
	public static final String IDENTIFIED_APPLICATIONS = "Identified applications";
	public static final String FINAL_IDENTIFIED_APPLICATION = "Final identified application";
	public static final String UNKNOWN = "Unknown";
	public static final String USERNAME_AUTH_HEADER = "User name from Authorization header";
	public static final String RESPONSE_HEADERS = "Response headers";
	public static final String CLIENT_IP_ADDERESS = "Client IP address";
	public static final String CLIENT_IPv6_ADDERESS = "Client IPv6 address";
	public static final String CLIENT_HOSTNAME = "Client hostname";
	public static final String PAYLOAD_IDENTIFIER_VALUE = "Payload identifier value";
	public static final String BEARER_TOKEN = "Bearer token from Authorization header";
	public static final String USERNAME_KERBEROS = "User name from kerberos token";
	public static final String SSL_CERTIFICATE_FROM_TRANSPORT = "Is client certificate present in transport";
	public static final String SSL_CERTIFICATE_FROM_HEADER = "Is client certificate present in request header";
	public static final String REQUEST_PAYLOAD = "Request payload";
	public static final String USERNAME_WSS = "WS Security user name from request";
	public static final String CERTIFICATE_FROM_MESSAGE = "Is WS Security X.509 Certificate present";
	public static final String LIST_OF_USERS = "List of Users";
	public static final String LIST_OF_GROUPS = "List of Groups";
	public static final String LIST_OF_TEAMS = "List of Teams";
	public static final String USERNAME = "Username";
	public static final String DOMAIN = "Domain";
	public static final String PASSWORD = "Password";
	public static final String AUTHORIZATION_HEADER = "Authorization Header";
	/**
	 * Each masked line keeps the scheme word and replaces the credential with a fixed run of
	 * asterisks, so the masked text has the same length whatever the real credential was.
	 */
	public static final String AUTHORIZATION_HEADER_BASIC_MASK_CONTENT = "Authorization: Basic *************";
	public static final String AUTHORIZATION_HEADER_BEARER_MASK_CONTENT = "Authorization: Bearer *************";
	public static final String AUTHORIZATION_HEADER_NTLM_MASK_CONTENT = "Authorization: NTLM *************";
	public static final String AUTHORIZATION_HEADER_KERBEROS_MASK_CONTENT = "Authorization: Kerberos *************";
	public static final String KERBEROS_TOKEN = "Kerberos token from Authorization header";
	public static final String CORS_ORIGIN_HEADER_MATCH_APPLICATION = "Origin header matched for application";
	public static final String CORS_RESPONSE_HEADERS = "CORS response headers";
	/**
	 * camelCase like the keys at the top, though placed among the labels.
	 */
	public static final String ESB_ERROR_FROM_SERVICE = "isErrorFromServiceExecution";	
	public static final String STATUS_MESSAGE = "statusMessage";
	public static final String ESB_SERVICE_CONFIG = "esbServiceConfig";
	public static final String IS_CONDITION_MATCH = "isConditionMatch";
	/**
	 * MATCH and NO_MATCH differ by "NO " with a space, not an underscore.
	 */
	public static final String MATCH = "MATCH";
	public static final String NO_MATCH = "NO MATCH";
	public static final String POLICY_MESSAGE = "Message";
	/**
	 * Lower-case key, unlike the neighbouring labels.
	 */
	public static final String KEY_POLICIES = "policies";
	public static final String JWT_TOKEN_VALIDATION_RESULT = "JWT token validation result";
	public static final String OAUTH2_SCOPE_MATCH_RESULT = "OAuth2 scope match result";
	public static final String OAUTH2_REMOTE_INTROSPECTION = "OAuth2 remote introspection result";
	/**
	 * Same spelling as the standard HTTP Cookie header name.
	 */
	public static final String HEADER_COOKIE = "Cookie";
	
}
