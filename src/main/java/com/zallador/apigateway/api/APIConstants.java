/*
 * Holds shared string constants with no behaviour: a lowercase "x-" prefix, a path separator,
 * websocket and "ws" tokens, uppercase key names for credential-related entries, a mask string,
 * and two default service-registry names.
 */
package com.zallador.apigateway.api;

public class APIConstants {

	public static final String X_PREFIX = "x-"; //$NON-NLS-1$
	public static final String STR_FORWARD_SLASH = "/"; //$NON-NLS-1$
	public static final String STR_WEBSOCKET = "websocket"; //$NON-NLS-1$
	public static final String GATEWAY = "gateway";
	public static final String STR_WS = "ws"; //$NON-NLS-1$
	public static final String USERNAME_TOKEN_OUTBOUND_MESSAGE_CLIENT_PASS_KEY_SUFFIX = "UserNameToken_Outbound_Message_Client_Pass"; //$NON-NLS-1$
	public static final String KERBEROS_OUTBOUND_CLIENT_PWD = "KERBEROS_OUTBOUND_CLIENT_PWD"; //$NON-NLS-1$
	public static final String HTTP_AUTH_OUTBOUND_CLIENT_PWD = "HTTP_AUTH_OUTBOUND_CLIENT_PWD"; //$NON-NLS-1$
	public static final String HTTP_AUTH_OAUTH2_TOKEN = "HTTP_AUTH_OAUTH2_TOKEN"; //$NON-NLS-1$
	public static final String OPENID_CLIENT_SECRET = "OPENID_CLIENT_SECRET"; //$NON-NLS-1$
	/**
	 * A fixed run of 32 asterisks, so its length stays the same whatever value it stands in for.
	 */
	public static final String MASK_PWD = "********************************"; //$NON-NLS-1$
	public static final String API_ACCESS_KEY = "API_ACCESS_KEY";
	public static final String APPLICATION_OAUTH_SECRET = "APPLICATION_OAUTH_SECRET";
	public static final String SVC_REGISTRY_BASIC_AUTH_SECRET = "SVC_REGISTRY_BASIC_AUTH_SECRET";
	/**
	 * Unlike the uppercase key names above, these two are mixed-case default names.
	 */
	public static final String SVC_REGISTRY_SERVICE_CONSUL_NAME = "ServiceConsulDefault";
	public static final String SVC_REGISTRY_EUREKA_NAME = "EurekaDefault";
}
