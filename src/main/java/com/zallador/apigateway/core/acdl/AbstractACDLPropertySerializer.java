/*
 * Holds the shared labels that subclasses use to describe alias properties, grouped by alias type,
 * and one helper that joins a property label, an alias type and an alias name into a readable
 * object name.
 */
package com.zallador.apigateway.core.acdl;

public abstract class AbstractACDLPropertySerializer {
    /**
     * Alias type labels; getObjectName expects one of these as its aliasType argument.
     */
    protected static final String SIMPLE_ALIAS = "Simple alias";
    protected static final String ENDPOINT_ALIAS = "Endpoint alias";
    protected static final String SOAP_MESSAGE_SECURITY_ALIAS = "SOAP message security alias";
    protected static final String HTTP_TRANSPORT_ALIAS = "HTTP Transport Security Alias";
    protected static final String WEBMETHODS_ALIAS = "Webmethods alias";
    protected static final String TRANSFORMATION_ALIAS = "Transformation alias";

    /**
     * The single property label for a simple alias.
     */
    protected static final String SIMPLE_ALIAS_VALUE = "value";

    /**
     * Property labels used with the alias type named by WEBMETHODS_ALIAS.
     */
    protected static final String WEBMETHODS_ALIAS_SERVICE_NAME = "Service Name";
    protected static final String WEBMETHODS_ALIAS_RUN_AS_USER = "Run As User";
    protected static final String WEBMETHODS_ALIAS_COMPLY_TO_IS_SPEC = "Comply To IS Spec";

    /**
     * Property labels for a transformation alias: the file's name and its content.
     */
    protected static final String TRANSFORMATION_ALIAS_FILE_NAME = "File Name";
    protected static final String TRANSFORMATION_ALIAS_FILE_CONTENT = "File Content";

    /**
     * Property labels for an endpoint alias, covering its URI, optimization, key material,
     * timeouts and header pass-through.
     */
    protected static final String ENDPOINT_ALIAS_ENDPOINT_URI = "Endpoint URI";
    protected static final String ENDPOINT_ALIAS_OPTIMIZATION_TECHNIQUE = "Optimization technique";
    protected static final String ENDPOINT_ALIAS_KEYSTORE_ALIAS = "Keystore alias";
    protected static final String ENDPOINT_ALIAS_KEYALIAS = "Key alias";
    protected static final String ENDPOINT_ALIAS_TRUSTSTORE_ALIAS = "Truststore alias";
    protected static final String ENDPOINT_ALIAS_CONNECTION_TIMEOUT = "Connection timeout";
    protected static final String ENDPOINT_ALIAS_READ_TIMEOUT = "Read timeout";
    protected static final String ENDPOINT_ALIAS_PASS_SECURITY = "Pass WS-Security Headers";
    // Endpoint authentication
    protected static final String SERVICE_PRINCIPAL = "Service principal";
    protected static final String SERVICE_PRINCIPAL_NAME_FORM = "Service principal nameform";
    protected static final String CLIENT_PRINCIPAL_NAME = "Client principal";
    protected static final String CLIENT_PRINCIPAL_PASSWORD = "Client password";
    protected static final String USERNAME = "Username";
    protected static final String PASSWORD = "Password";

    protected static final String SOAP_MESSAGE_ALIAS_SAML_ISSUER_CONFIG = "SAML Issuer alias";

    /**
     * These texts equal the endpoint alias keystore, key and truststore labels, so the same label
     * can appear under either alias type, and only the aliasType passed to getObjectName tells
     * them apart.
     */
    protected static final String SOAP_MESSAGE_ALIAS_TRANSPORT_KEYSTORE_ALIAS = "Keystore alias";
    protected static final String SOAP_MESSAGE_ALIAS_TRANSPORT_KEY_ALIAS = "Key alias";
    protected static final String SOAP_MESSAGE_ALIAS_TRUSTSTORE_ALIAS = "Truststore alias";
    protected static final String SOAP_MESSAGE_ALIAS_CERTIFICATE_ALIAS = "Certificate alias";

    /**
     * Property labels used with an HTTP transport security alias.
     */
    protected static final String HTTP_TRANSPORT_ALIAS_OAUTH2_TOKEN = "OAuth2 Token";
    protected static final String HTTP_TRANSPORT_ALIAS_DOMAIN = "Domain";

    /**
     * For example, getObjectName(ENDPOINT_ALIAS, ENDPOINT_ALIAS_READ_TIMEOUT, "orders") gives
     * "Read timeout for Endpoint alias orders". Plain concatenation turns any null argument into
     * the text "null".
     */
    protected String getObjectName(String aliasType, String propertyName, String aliasName) {
        return propertyName + " for " + aliasType + " " + aliasName;
    }

}
