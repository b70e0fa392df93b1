package com.zallador.apigateway.is;

/**
 * Constants related to API Gateway.
 *
 */
public class APIGatewayConstants {

	/**
	 * These values are exact, case-sensitive strings. For example, "accessTokens" keeps its
	 * capital T, so renaming a constant is harmless but editing a value changes the key it stands
	 * for.
	 */
	public static final String STR_RESOURCE_KEY_APIS = "apis";

	public static final String STR_RESOURCE_KEY_PROVIDER_SPECIFICATION = "providerspecification";

	public static final String STR_RESOURCE_KEY_SEARCH = "search";

	public static final String STR_RESOURCE_KEY_ASSETS = "assets";

	public static final String STR_RESOURCE_KEY_SECURITY = "security";

	public static final String STR_RESOURCE_KEY_IDENTIFIERS = "identifiers";

	public static final String STR_RESOURCE_KEY_ACCESS_TOKENS = "accessTokens";

	public static final String STR_RESOURCE_KEY_APPLICATIONS = "applications";

	public static final String STR_RESOURCE_KEY_REG_APPLICATIONS = "registeredApplications";

	public static final String STR_RESOURCE_KEY_API_ACCESSKEY_CREDENTIALS = "apiAccessKeyCredentials";

	public static final String STR_RESOURCE_KEY_IP_ACCESS_MODE = "ipAccessMode";

	public static final String STR_RESOURCE_KEY_ACCESS_MODE = "accessMode";

	public static final String STR_RESOURCE_KEY_OAUTH_CREDENTIALS = "oAuthCredentials";

	public static final String STR_RESOURCE_KEY_ALL = "all";

	public static final String STR_RESOURCE_KEY_PURGE = "purge";

	public static final String STR_RESOURCE_KEY_ALIAS = "alias";

	public static final String STR_RESOURCE_KEY_DEPLOY = "deploy";

	public static final String STR_RESOURCE_KEY_CONFIGURATIONS = "configurations";

	public static final String STR_RESOURCE_KEY_POLICYACTIONS = "policyactions";

	public static final String STR_RESOURCE_KEY_POLICIES = "policies";

	/**
	 * Approvals resource key.
	 */
	public static final String STR_RESOURCE_KEY_APPROVALS = "approvals";

	/**
	 * Groups resource key.
	 */
	public static final String STR_RESOURCE_KEY_GROUPS = "groups";

	/**
	 * Users resource key.
	 */
	public static final String STR_RESOURCE_KEY_USERS = "users";

	/**
	 * UMC resource key.
	 */
	public static final String STR_RESOURCE_KEY_UMC = "umc";

	/**
	 * Access Profiles resource key.
	 */
	public static final String STR_RESOURCE_KEY_ACCESS_PROFILES = "accessProfiles";

	/**
	 * Approval Configurations resource key.
	 */
	public static final String STR_RESOURCE_KEY_APPROVAL_CONFIGURATIONS = "approvalConfigurations";

	public static final String STR_RESOURCE_KEY_POLICYSTAGES = "policystages";

	public static final String STR_RESOURCE_KEY_PORTS = "ports";

	/**
	 * This constant represents the "health" resource key.
	 */
	public static final String STR_RESOURCE_KEY_HEALTH_CHECKS = "health";

	public static final String STR_RESOURCE_KEY_POLICYACTIONTEMPLATES = "policyactiontemplates";
	
	/**
	 * The constant name says EG but the value is "threatprotection", so search by the value when
	 * tracing its use.
	 */
	public static final String STR_RESOURCE_KEY_EG = "threatprotection";


	/**
	 * This is a bean id, not a resource key, and must match the bean name under which the handler
	 * factory is registered.
	 */
	public static final String BEAN_ID_STR_REST_RESOURCE_HANDLER_FACTORY = "restResourceHandlerFactory";

	public static final String STR_RESOURCE_KEY_PORTALGATEWAY = "portalGateway";

	public static final String STR_RESOURCE_KEY_SECURITY_CONFIGURATIONS = "securityConfigurations";

	public static final String STR_RESOURCE_KEY_GENERAL_CONFIGURATIONS = "generalConfigurations";

	public static final String STR_RESOURCE_KEY_DESTINATION_CONFIGURATIONS = "destinationConfigurations";

	/**
	 * There is no RESOURCE_KEY in this name, but the value is used as a plain key like the others.
	 */
	public static final String STR_TOKEN_ASSERTION = "tokenAssertion";

	public static final String STR_RESOURCE_KEY_PACKAGES = "packages";

	public static final String STR_RESOURCE_KEY_PLANS = "plans";
	
	public static final String STR_RESOURCE_KEY_ARCHIVE = "archive";

	public static final String STR_RESOURCE_KEY_EVENTS = "events";

	public static final String STR_RESOURCE_KEY_EVENTS_ARCHIVES = "eventArchives";

	public static final String STR_RESOURCE_KEY_API_TRANSACTIONS = "apitransactions";
	
	/**
	 * SRC is short for the value "serviceResultCache".
	 */
	public static final String STR_RESOURCE_KEY_SRC = "serviceResultCache";
	
	public static final String STR_RESOURCE_KEY_TRANSACTIONS = "transactionalEvents";
	
	public static final String STR_RESOURCE_KEY_CENTRASITE = "centrasite";

	public static final String STR_RESOURCE_KEY_TESTEMAILCONFIG = "testEmailConfig";

	public static final String STR_RESOURCE_KEY_TESTESCONFIG = "testESConfig";

	public static final String STR_RESOURCE_KEY_URL_ALIASES = "urlAliases";

	/**
	 * This is "licenseNotificationCriteria"; the plain "license" key is
	 * STR_RESOURCE_KEY_LICENSE_DETAILS, so keep the two apart.
	 */
	public static final String STR_RESOURCE_KEY_LICENSE = "licenseNotificationCriteria";

	public static final String STR_RESOURCE_KEY_TRUSTSTORES = "truststores";

	public static final String STR_RESOURCE_KEY_KEYSTORES = "keystores";
	
	public static final String STR_RESOURCE_KEY_DOCUMENTS = "documents";

	/**
	 * This constant represents the API Gateway REST API Version 1.0
	 */
	public static final String VERSION = "1.0";

	public static final String APIPORTAL = "apiportal";

	/**
	 * This constant represents the "jsonWebToken" resource key.
	 */
	public static final String STR_RESOURCE_KEY_JWT = "jsonWebToken";

	/**
	 * The value is plural ("stages") although the constant name is singular.
	 */
	public static final String STR_RESOURCE_KEY_STAGE = "stages";
	
	/**
	 * This constant represents the "masterPassword" resource key.
	 */
	public static final String STR_RESOURCE_KEY_MASTER_PASSWORD = "masterPassword";

	/**
	 * This constant represents the "searchQuery" resource key.
	 */
	public static final String STR_RESOURCE_KEY_SEARCH_QUERY = "searchQuery";
	
	public static final String STR_RESOURCE_KEY_PROMOTION = "promotion";

	/**
	 * This constant represents the "promotionSet" resource key.
	 */
	public static final String STR_RESOURCE_KEY_PROMOTION_SET = "promotionSet";

	public static final String STR_RESOURCE_KEY_ROLLBACK = "rollback";

	/**
	 * This constant represents the "publish" resource key.
	 */
	public static final String STR_RESOURCE_KEY_PUBLISH = "publish";

	/**
	 * This constant represents the "unpublish" resource key.
	 */
	public static final String STR_RESOURCE_KEY_UNPUBLISH = "unpublish";

	/**
	 * This constant represents the "logAggregation" resource key.
	 */
	public static final String STR_RESOURCE_KEY_LOG_AGGREGATION = "logAggregation";
	
	/**
	 * This constant represents the "status" resource key.
	 */
	public static final String STR_RESOURCE_KEY_STATUS = "status";

	/**
	 * This constant represents the "cluster" resource key.
	 */
	public static final String STR_RESOURCE_KEY_CLUSTER = "cluster";

	/**
	 * This constant represents the "lockedAccounts" resource key.
	 */
	public static final String STR_RESOURCE_KEY_LOCKED_ACCOUNTS = "lockedAccounts";

	/**
	 * This constant represents the "license" resource key.
	 */
	public static final String STR_RESOURCE_KEY_LICENSE_DETAILS = "license";
	
	/**
	 * This constant represents the "administration" resource key.
	 */
	public static final String STR_RESOURCE_KEY_ADMINISTRATION = "administration";

	/**
	 * This constant represents the Caches resource key
	 */
	public static final String STR_RESOURCE_KEY_CACHES = "caches";
	
	/**
	 * This constant represents the "dataspace" resource key.
	 */
	public static final String STR_RESOURCE_KEY_DATASPACE = "dataspace";

	/**
	 * This constant represents the "migration" resource key.
	 */
	public static final String STR_RESOURCE_KEY_MIGRATION = "migration";

	/**
	 * This constant represents the "webhooks" resource key.
	 */
	public static final String STR_RESOURCE_KEY_WEBHOOKS = "webhooks";

	/**
	 * This constant represents the "quiescemode" resource key.
	 */
	public static final String STR_RESOURCE_KEY_QUIESCEMODE = "quiescemode";

	/**
	 * This constant represents the "tracer" resource key.
	 */
	public static final String STR_RESOURCE_KEY_TRACER= "tracer";
	
	/**
	 * This constant represents the "shutdown" resource key.
	 * */
	public static final String STR_RESOURCE_KEY_SHUTDOWN= "shutdown";
	
	
	/**
	 * This constant represents the "serviceRegistry" resource key
	 * */
	public static final String STR_RESOURCE_KEY_SERVICE_REGISTRY = "serviceRegistry";
	
	/**
	 * This constant represents the “integrationServer” resource key
	 * */
	public static final String STR_RESOURCE_KEY_INTEGRATION_SERVER = "integrationServer";
	
	/**
	 * This constant represents the publish info response key
	 * */
	public static final String STR_RESPONSE_KEY_PUBLISH_INFO = "publishInfo";
	
	/**
	 * This constant represents the "tags" resource key.
	 */
	public static final String STR_RESOURCE_KEY_TAGS = "tags";

	/**
	 * This fixed identifier must be kept verbatim, since any change of character or case yields a
	 * different string.
	 */
	public static final String APIPORTAL_PUBLIC_COMMUNITY = "3bdf8005-5685-3ef5-b132-de4681963fb6";

	public static final String STR_COUNT = "count";

	public static final String STR_API = "API";

	// IS Services
	// APIGW_SERVICE_APIGATEWAY_UI_IFC
	public static final String APIGW_SERVICE_APIGATEWAY_UI_IFC = "apigateway.ui";

	public static final String APIGW_SERVICE_LOAD_WEBAPP_DETAILS_SVC = "loadWebAppDetails";

	// IS_SERVICE_PUBLIC_FLOW_IFC
	public static final String IS_SERVICE_PUBLIC_FLOW_IFC = "pub.flow";

	/**
	 * Service names within the pub.flow interface, used together with IS_SERVICE_PUBLIC_FLOW_IFC
	 * to form the full service name.
	 */
	public static final String IS_SERVICE_CLEARPIPELINE_SVC = "clearPipeline";

	public static final String IS_SERVICE_SETRESPONSECODE_SVC = "setResponseCode";

	/**
	 * Input names of pub.flow:setResponseCode; they must match that service's parameters exactly.
	 */
	public static final String IS_SERVICE_SETRESPONSECODE_SVC_RESPONSECODE = "responseCode";

	public static final String IS_SERVICE_SETRESPONSECODE_SVC_RESPONSEPHRASE = "reasonPhrase";

	public static final String IS_SERVICE_SETRESPONSE2_SVC = "setResponse2";

	/**
	 * Input names of pub.flow:setResponse2; they must match that service's parameters exactly.
	 */
	public static final String IS_SERVICE_SETRESPONSE2_SVC_RESPONSESTRING = "responseString";

	public static final String IS_SERVICE_SETRESPONSE2_SVC_CONTENTTYPE = "contentType";

	/**
	 * "$resourceID" is also written as a literal in GroupResourceHandler, so a change here does
	 * not reach that class.
	 */
	public static final String REST_SERVICE_RESOURCE_ID = "$resourceID";

	public static final String REST_SERVICE_ID = "id";

	/**
	 * The "$"-prefixed keys are pipeline variables and are kept apart from ordinary request
	 * parameters such as "id" or "format".
	 */
	public static final String REST_HTTP_METHOD = "$httpMethod";

	public static final String REST_SERVICE_RESOURCE_PATH = "$path";

	public static final String REST_SERVICE_FORMAT = "format";

	public static final String REST_SERVICE_ENDPOINT = "url";

	/**
	 * The value is all lower case, unlike the camel-case keys around it.
	 */
	public static final String REST_SERVICE_NO_API_UPDATE = "$noapiupdate";

	public static final String REST_SERVICE_PARAM_SPEC_AUDIENCE_TYPE = "type";

	public static final String REST_SERVICE_PARAM_NATIVE_BASE_URLS = "nativeBaseURLs";

	public static final String REST_SERVICE_PARAM_RESPONSE_STATUS = "responseStatus";

	public static final String REST_SERVICE_PARAM_ERROR_REASON = "errorReason";

	public static final String REST_SERVICE_PARAM_REASON = "reason";

	public static final String REST_SERVICE_PARAM_MATURITY_STATE = "maturityState";

	public static final String REST_RESOURCE_JWT_GETJWT = "getJsonWebToken";

	public static final String REST_RESOURCE_JWT_JWTCONFIG = "configuration";

	public static final String REST_RESOURCE_JWT_JWKS = "certs";

	public static final String REST_RESOURCE_JWT_THIRDPARTY_CONFIG = "thirdPartyConfiguration";

	/**
	 * This constant represents the "dashboard" resource key
	 */
	public static final String STR_RESOURCE_KEY_DASHBOARD = "dashboard";
	
	// Installed languages
	public static final String REST_RESOURCE_INSTALLED_LANGUAGES = "installedLanguages";

	/**
	 * This constant represents the "microgateways" resource key.
	 */
	public static final String STR_RESOURCE_KEY_MICROGATEWAYS = "microgateways";
	
	/**
	 * This constant represents the "appmesh" resource key.
	 */
	public static final String STR_RESOURCE_KEY_APP_MESH = "appmesh";
	
	/**
	 * The name puts STR last, unlike the other constants; the value is "usage".
	 */
	public static final String SUBSCRIPTIONS_USAGE_STR = "usage";
	public static final String STR_RESOURCE_KEY_SUBSCRIPTIONS = "subscriptions";

	/**
	 * The constructor is protected, so the class can be extended while code outside the package
	 * and its subclasses cannot create instances.
	 */
	protected APIGatewayConstants() {

	}
}
