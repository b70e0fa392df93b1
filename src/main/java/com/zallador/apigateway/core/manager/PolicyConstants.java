/*
 * Shared string constants for policy handling: parameter template keys, stage keys, protocol and
 * SOAP values, and bean names. Fields of an interface are implicitly public, static and final, so
 * other classes refer to them through the interface name.
 */
package com.zallador.apigateway.core.manager;

public interface PolicyConstants {
    final static String ACTION = "action";
    final static String RULE_TYPE = "ruleType";
    final static String IS_PASSED_FROM_UI = "isPassedFromUI";
    final static String GLOBAL_IP_DOS = "globalipdos";
    final static String IP_DOS = "ipdos";
    final static String EG_VOILATION_ALERT = "egviolationalert";
    final static String MSG_SIZE_FILTER = "msgsizelimitfilter";
    final static String JSON_THREAT_PROTECTION_FILTER = "jsonthreatprotectionfilter";
    final static String XML_THREAT_PROTECTION_FILTER = "xmlthreatprotectionfilter";
    final static String SQL_INJECTION_FILTER = "sqlinjectionfilter";
    final static String MOBILE_APP_PROTECTION_FILTER = "mobileappprotectionfilter";
    final static String ANTI_VIRUS_FILTER = "antivirusfilter";
    final static String CUSTOM_FILTER = "customfilter";
    final static String OAUTH_FILTER = "oauthfilter";
    final static String DOS_ENABLED = "isDOSEnabled";
    final static String RULE_ENABLED = "isRuleEnabled";
    final static String WS_ENTRY_PROTOCOL_KEY = "wsEntryProtocolPolicy";
    final static String DEFAULT_ROUTING_KEY = "straightThroughRouting";
    /**
     * This is a separate value from PolicyActionManager.BEAN_NAME, and the two are not linked.
     */
    final static String BEAN_NAME = "defaultPolicyActionsCreator";
    final static String TRANPORT_STAGE_KEY = "transport";
    final static String ROUTING_STAGE_KEY = "routing";
    final static String ROUTE_TO = "routeTo";
    final static String PROTOCOL = "protocol";
    final static String WSPROTOCOL = "wsProtocol";
	final static String HTTP = "http";
    final static String WSS = "wss";
    final static String SOAP = "soap";
    final static String WEBSOCKET = "websocket";
    /**
     * PolicyInfoManager uses this as a parameter template key and turns the value SOAP into "SOAP
     * 1.1" for display.
     */
    final static String SOAP_VERSION = "soapVersion";
    final static String VERSION = "{version}";
    final static String ENDPOINT_URI = "endpointUri";
    final static String ALL = "all";
    final static String ANY = "any";
    final static String POLICY = "policy";
    final static String POLICY_ACTION = "policyAction";
    final static String CUSTOM_ERROR_MESSAGE = "customErrorMessage";
    final static String  MASHUP_COMPOSITION	= "mashupComposition";
    final static String SCHEMA_VALIDATION_FLAG	= "schemaValidationFlag";
}
