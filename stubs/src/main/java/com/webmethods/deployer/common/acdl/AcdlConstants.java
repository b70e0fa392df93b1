// Stand-in for the deployer's ACDL class (not served by any registry): only the members this project calls.
package com.webmethods.deployer.common.acdl;

public final class AcdlConstants {

    private AcdlConstants() {
    }

    /** Target namespaces of the applications that write composites. */
    public static final class SAGApplicationNs {
        public static final String APIGateway = "http://namespaces.zallador.com/webMethods/APIGateway";
        public static final String APIPORTAL = "http://namespaces.zallador.com/webMethods/APIPortal";

        private SAGApplicationNs() {
        }

        /** The short prefix of a namespace, its last path segment: ".../APIGateway" gives "APIGateway". */
        public static String prefixOf(String namespace) {
            if (namespace == null) {
                return "";
            }
            int slash = namespace.lastIndexOf('/');
            return slash < 0 ? namespace : namespace.substring(slash + 1);
        }
    }

    /** Asset types: the qualified type written to the ACDL and the implementation type. */
    public enum SAGAssetType {
        APIGateway_API(SAGApplicationNs.APIGateway, "API"),
        APIGateway_AccessControlList(SAGApplicationNs.APIGateway, "AccessControlList"),
        APIGateway_AccessProfiles(SAGApplicationNs.APIGateway, "AccessProfile"),
        APIGateway_AdministratorSetting(SAGApplicationNs.APIGateway, "AdministratorSetting"),
        APIGateway_Alias(SAGApplicationNs.APIGateway, "Alias"),
        APIGateway_Application(SAGApplicationNs.APIGateway, "Application"),
        APIGateway_ApprovalConfiguration(SAGApplicationNs.APIGateway, "ApprovalConfiguration"),
        APIGateway_Assertion(SAGApplicationNs.APIGateway, "Assertion"),
        APIGateway_GatewayGroup(SAGApplicationNs.APIGateway, "Group"),
        APIGateway_GatewayScope(SAGApplicationNs.APIGateway, "GatewayScope"),
        APIGateway_GatewayUser(SAGApplicationNs.APIGateway, "User"),
        APIGateway_JMS_Connection_Alias(SAGApplicationNs.APIGateway, "JmsConnectionAlias"),
        APIGateway_JMS_Trigger(SAGApplicationNs.APIGateway, "JmsTrigger"),
        APIGateway_JNDI_Provider_Alias(SAGApplicationNs.APIGateway, "JndiProviderAlias"),
        APIGateway_Kerberos_Settings(SAGApplicationNs.APIGateway, "KerberosSettings"),
        APIGateway_Keystore(SAGApplicationNs.APIGateway, "Keystore"),
        APIGateway_OutboundProxy(SAGApplicationNs.APIGateway, "OutboundProxy"),
        APIGateway_Package(SAGApplicationNs.APIGateway, "Package"),
        APIGateway_PassmanData(SAGApplicationNs.APIGateway, "PassmanData"),
        APIGateway_Plan(SAGApplicationNs.APIGateway, "Plan"),
        APIGateway_Policy(SAGApplicationNs.APIGateway, "Policy"),
        APIGateway_PolicyAction(SAGApplicationNs.APIGateway, "PolicyAction"),
        APIGateway_PortalGateway(SAGApplicationNs.APIGateway, "PortalGateway"),
        APIGateway_ProxyBypass(SAGApplicationNs.APIGateway, "ProxyBypass"),
        APIGateway_RegisteredApplication(SAGApplicationNs.APIGateway, "RegisteredApplication"),
        APIGateway_Rule(SAGApplicationNs.APIGateway, "Rule"),
        APIGateway_ScopeData(SAGApplicationNs.APIGateway, "ScopeData"),
        APIGateway_Strategy(SAGApplicationNs.APIGateway, "Strategy"),
        APIGateway_Subscription(SAGApplicationNs.APIGateway, "Subscription"),
        APIGateway_Truststore(SAGApplicationNs.APIGateway, "Truststore"),
        APIGateway_UrlAlias(SAGApplicationNs.APIGateway, "UrlAlias"),
        APIGateway_Web_Service_Endpoint_Alias(SAGApplicationNs.APIGateway, "WebServiceEndpointAlias"),
        APIPORTAL_ENDPOINT(SAGApplicationNs.APIPORTAL, "Endpoint"),
        APIPORTAL_JSON_TYPE(SAGApplicationNs.APIPORTAL, "JsonType"),
        APIPORTAL_ODATA_API(SAGApplicationNs.APIPORTAL, "ODataAPI"),
        APIPORTAL_PARAMETER(SAGApplicationNs.APIPORTAL, "Parameter"),
        APIPORTAL_POLICY(SAGApplicationNs.APIPORTAL, "Policy"),
        APIPORTAL_PROPERTY(SAGApplicationNs.APIPORTAL, "Property"),
        APIPORTAL_REST_REQUEST(SAGApplicationNs.APIPORTAL, "RestRequest"),
        APIPORTAL_REST_REQUEST_BODY(SAGApplicationNs.APIPORTAL, "RestRequestBody"),
        APIPORTAL_REST_RESOURCE(SAGApplicationNs.APIPORTAL, "RestResource"),
        APIPORTAL_REST_RESPONSE(SAGApplicationNs.APIPORTAL, "RestResponse"),
        APIPORTAL_SOAP_MESSAGE(SAGApplicationNs.APIPORTAL, "SoapMessage"),
        APIPORTAL_CATEGORY(SAGApplicationNs.APIPORTAL, "Category"),
        APIPORTAL_FILE(SAGApplicationNs.APIPORTAL, "File"),
        APIPORTAL_REST_API(SAGApplicationNs.APIPORTAL, "RestAPI"),
        APIPORTAL_REST_CALLBACK(SAGApplicationNs.APIPORTAL, "RestCallback"),
        APIPORTAL_REST_COMPONENT(SAGApplicationNs.APIPORTAL, "RestComponent"),
        APIPORTAL_REST_LINK(SAGApplicationNs.APIPORTAL, "RestLink"),
        APIPORTAL_REST_METHOD(SAGApplicationNs.APIPORTAL, "RestMethod"),
        APIPORTAL_SCOPE(SAGApplicationNs.APIPORTAL, "Scope"),
        APIPORTAL_SOAP_API(SAGApplicationNs.APIPORTAL, "SoapAPI"),
        APIPORTAL_SOAP_METHOD(SAGApplicationNs.APIPORTAL, "SoapMethod"),
        APIPORTAL_STATUS_CODE(SAGApplicationNs.APIPORTAL, "StatusCode"),
        AgileApps_APPLICATION(SAGApplicationNs.APIGateway, "Application"),
        AgileApps_PACKAGE(SAGApplicationNs.APIGateway, "Package");

        private final String namespace;
        private final String implType;

        SAGAssetType(String namespace, String implType) {
            this.namespace = namespace;
            this.implType = implType;
        }

        /**
         * The qualifier of asset names and references, the implementation type and a dot: e.g. "API.", so the API
         * "abc" is the asset "API.abc" and is referenced as "APIGateway:API.abc".
         */
        public String getType() {
            return implType + ".";
        }

        /** The qualified type written to the ACDL, e.g. "APIGateway:API". */
        String getQualifiedType() {
            return SAGApplicationNs.prefixOf(namespace) + ":" + implType;
        }

        public String getImplType() {
            return implType;
        }

        /** The constant whose qualified type is the given one, or null. */
        public static SAGAssetType fromType(String type) {
            for (SAGAssetType t : values()) {
                if (t.getQualifiedType().equals(type)) {
                    return t;
                }
            }
            return null;
        }
    }
}
