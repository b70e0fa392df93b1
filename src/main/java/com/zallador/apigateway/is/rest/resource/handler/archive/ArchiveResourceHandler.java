package com.zallador.apigateway.is.rest.resource.handler.archive;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.zallador.apigateway.api.model.ModelAcceptVisitor;
import com.zallador.apigateway.api.model.alias.Alias;
import com.zallador.pg.utils.CollectionUtils;
import com.zallador.apigateway.api.model.stage.PrintArchiveResult;
import com.zallador.apigateway.api.model.stage.Rollback;
import com.zallador.apigateway.archiveimport.acdl.ACDLZipFile;
import com.zallador.apigateway.archiveimport.acdl.ArchiveLog;
import com.zallador.apigateway.core.acdl.ACDLGenerator;
import com.zallador.apigateway.core.acdl.ExportContext;
import com.zallador.apigateway.core.api.apis.BaseGatewayAPI;
import com.zallador.apigateway.core.manager.ArchiveManager;
import com.zallador.apigateway.core.manager.RollbackManager;
import com.zallador.apigateway.core.manager.SearchManager;
import com.zallador.apigateway.core.search.SearchContext;
import com.zallador.apigateway.core.search.impl.SearchFactory;
import com.zallador.apigateway.is.ResourceType;
import com.zallador.apigateway.is.converter.ArchiveConverter;
import com.zallador.apigateway.is.converter.Converter;
import com.zallador.apigateway.is.converter.ConverterFactory;
import com.zallador.apigateway.is.converter.SearchConverter;
import com.zallador.apigateway.is.managers.ISServiceManager;
import com.zallador.apigateway.is.rest.resource.handler.IResourceHandler;
import com.zallador.apigateway.is.rest.swagger.annotations.ApiOperation;
import com.zallador.apigateway.is.rest.swagger.annotations.ApiResponse;
import com.zallador.apigateway.is.rest.swagger.annotations.Parameter;
import com.zallador.apigateway.is.rest.swagger.annotations.Path;
import com.zallador.apigateway.is.util.APIGatewayServiceResponseUtils;
import com.zallador.pg.common.BaseCommonUtils;
import com.zallador.pg.exceptions.BadRequestException;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.security.MethodType;
import com.zallador.pg.utils.HttpUtils;
import com.webmethods.sc.LocalizedMessage;
import com.wm.app.b2b.server.HTTPState;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.ProtocolInfoIf;
import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.User;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;

import io.swagger.annotations.Authorization;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipInputStream;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Resource handler to export/import the API Gateway assets in a file format
 * called ACDL.
 * 
 * The resource handlers for the DELETE and PUT methods are not implemented
 * for archive resources.
 * 
 */
public class ArchiveResourceHandler implements IResourceHandler {
    /** Path for archive */
    public static final String ARCHIVE_PATH = "/archive";

    /** Name of implicit service */
    public static final String IMPORT_EXPORT_APIGATEWAY_ASSETS = "importExportAPIGatewayAssets";

    /** Fully qualified class name of export context */
    public static final String EXPORT_CONTEXT_CLASS = "com.zallador.apigateway.core.acdl.ExportContext";

    /** Name of implicit service for exporting API Gateway asset */
    public static final String EXPORT_API_GATEWAY_ASSETS = "exportApiGatewayAssets";

    private static final PGLoggingResources LOG_RES = new PGLoggingResources(ArchiveResourceHandler.class,
            ILoggerProvider.LoggingFacility.ARCHIVE_EXPORT_IMPORT);

    /** Unique identifier for asset message key 0600.0003 */
    public static final String APIGATEWAY_EMPTY_COLLECTION_MSG_KEY = "0600.0003";

    /** Unique identifier for overwrite parameter **/
    public static final String OVERWRITE = "overwrite";

    /** Unique identifier for preserve asset state parameter **/
    public static final String PRESERVE_ASSET_STATE = "preserveAssetState";

    /** Unique identifier for overwrite asset state parameter **/
    public static final String OVERWRITE_ASSET_STATE = "overwriteAssetState";

    /** True false string **/
    public static final String BOOLEAN_ALLOWABLE_VALUES = "true,false";

    /** Unique identifier for fixing missing versions **/
    public static final String FIXING_MISSING_VERSIONS = "fixingMissingVersions";

    /** The HTTP method override header name - also called X-HTTP-Method-Override **/
    public static final String X_HTTP_METHOD_OVERRIDE = "x-HTTP-Method-Override";

    /** The HTTP method value for x-HTTP-Method-Override **/
    public static final String X_HTTP_METHOD_OVERRIDE_VALUE = "GET";

    /** The message key for debugging **/
    private static final String DEBUG_KEY = "0600.9999";

    /** The header for applications to be included in the export */
    public static final String INCLUDE_APPLICATIONS = "include-applications";

    /** The header for APIs to be included in the export */
    public static final String INCLUDE_APIS = "include-apis";

    /** The header for RegApps to be included in the export */
    public static final String INCLUDE_REGISTERED_APPLICATIONS = "include-registered-applications";

    /** The header for Subscription to be included in the export */
    public static final String INCLUDE_SUBSCRIPTIONS = "include-subscriptions";

    /** The header for Documentation to be included in the export */
    public static final String INCLUDE_DOCUMENTS = "include-documents";

    /** The header for Truststores to be included in the export */
    public static final String INCLUDE_TRUSTSTORES = "include-truststores";

    /** The header for Users to be included in the export */
    public static final String INCLUDE_USERS = "include-users";

    /** The header for Groups to be included in the export */
    public static final String INCLUDE_GROUPS = "include-groups";

    /** The header for AccessProfiles to be included in the export */
    public static final String INCLUDE_ACCESS_PROFILES = "include-access-profiles";

    /** Include all applications example */
    public static final String INCLUDE_APPLICATIONS_EXAMPLE = "include-applications=true";

    /** Include all users example */
    public static final String INCLUDE_USERS_EXAMPLE = "include-users=true";

    /** Include all groups example */
    public static final String INCLUDE_GROUPS_EXAMPLE = "include-groups=true";

    /** Include all truststores example */
    public static final String INCLUDE_TRUSTSTORES_EXAMPLE = "include-truststores=true";

    /** Id of API in URL parameter */
    public static final String APIS = "apis";

    /** Id of Alias in URL parameter */
    public static final String ALIASES = "aliases";

    /** Id of Policy in URL parameter */
    public static final String POLICIES = "policies";

    /** Id of Policy Actions in URL parameter */
    public static final String POLICY_ACTIONS = "policyActions";

    /** Id of Portal gateways in URL parameter */
    public static final String PORTAL_GATEWAYS = "portalGateways";

    /** Id of gateway Scopes in URL parameter */
    public static final String GATEWAY_SCOPES = "gatewayScopes";

    /** Id of Configurations in URL parameter */
    public static final String CONFIGURATIONS = "configurations";

    /** Id of ApprovalConfigurations in URL parameter */
    public static final String APPROVAL_CONFIGURATIONS = "approvalConfigurations";

    /** Id of outbound proxy in URL parameter */
    public static final String OUTBOUND_PROXIES = "outboundProxies";

    /** Id of URL aliases in URL parameter */
    public static final String URL_ALIASES = "urlAliases";

    /** Id of keystores in URL parameter */
    public static final String KEYSTORES = "keyStores";

    /** Id of truststores in URL parameter */
    public static final String TRUSTSTORES = "trustStores";

    /** Id of JNDI Provider Alias in URL parameter */
    public static final String JNDI_PROVIDER_ALIASES = "JNDIProviderAliases";

    /** Id of JMS Connection Alias in URL parameter */
    public static final String JMS_CONNECTION_ALIASES = "JMSConnectionAliases";

    /** Id of JMS Trigger in URL parameter */
    public static final String JMS_TRIGGERS = "JMSTriggers";

    /** Id of Web Service Endpoint Alias in URL parameter */
    public static final String WS_ENDPOINT_ALIASES = "webserviceEndpointAliases";

    /** Id of user in URL parameter */
    public static final String USERS = "users";

    /** Id of group in URL parameter */
    public static final String GROUPS = "groups";

    /** Id of access profile in URL parameter */
    public static final String ACCESS_PROFILES = "accessProfiles";

    /** Id of applications in URL parameter */
    public static final String APPLICATIONS = "applications";

    /** Id of Kerberos Settings in URL parameter */
    public static final String KERBEROS_SETTING = "kerberosSetting";

    /** Id of plans in URL parameter */
    public static final String PLANS = "plans";

    /** Id of packages in URL parameter */
    public static final String PACKAGES = "packages";

    /** Id of subscriptions in URL parameter */
    public static final String SUBSCRIPTIONS = "subscriptions";

    /** Id of assertions in URL parameter */
    public static final String ASSERTIONS = "assertions";

    public static final String PROXY_BYPASS = "proxyBypass";

    public static final String RULES = "rules";

    protected static final Map<String, List<Object>> ENTITIES = new HashMap<String, List<Object>>();
    static {
        ENTITIES.put(POLICY_ACTIONS, Arrays.<Object>asList("PolicyAction", SearchFactory.TYPES.POLICY_ACTION));
        ENTITIES.put(POLICIES, Arrays.<Object>asList("Policy", SearchFactory.TYPES.POLICY));
        ENTITIES.put(CONFIGURATIONS, Arrays.<Object>asList("AdministratorSetting", SearchFactory.TYPES.ADMINISTRATOR_SETTING));
        ENTITIES.put(APPROVAL_CONFIGURATIONS, Arrays.<Object>asList("ApprovalConfiguration", SearchFactory.TYPES.APPROVAL_CONFIGURATION));
        ENTITIES.put(OUTBOUND_PROXIES, Arrays.<Object>asList("OutboundProxy", SearchFactory.TYPES.OUTBOUND_PROXY));
        ENTITIES.put(PROXY_BYPASS, Arrays.<Object>asList("ProxyBypass", SearchFactory.TYPES.PROXY_BYPASS));
        ENTITIES.put(URL_ALIASES, Arrays.<Object>asList("UrlAlias", SearchFactory.TYPES.URL_ALIAS));
        ENTITIES.put(KEYSTORES, Arrays.<Object>asList("Keystore", SearchFactory.TYPES.KEYSTORE));
        ENTITIES.put(TRUSTSTORES, Arrays.<Object>asList("Truststore", SearchFactory.TYPES.TRUSTSTORE));
        ENTITIES.put(JNDI_PROVIDER_ALIASES, Arrays.<Object>asList("JndiProviderAlias", SearchFactory.TYPES.JNDI_PROVIDER_ALIAS));
        ENTITIES.put(JMS_CONNECTION_ALIASES, Arrays.<Object>asList("JmsConnectionAlias", SearchFactory.TYPES.JMS_CONNECTION_ALIAS));
        ENTITIES.put(JMS_TRIGGERS, Arrays.<Object>asList("JmsTrigger", SearchFactory.TYPES.JMS_TRIGGER));
        ENTITIES.put(WS_ENDPOINT_ALIASES, Arrays.<Object>asList("WebServiceEndpointAlias", SearchFactory.TYPES.WEB_SERVICE_ENDPOINT_ALIAS));
        ENTITIES.put(USERS, Arrays.<Object>asList("User", SearchFactory.TYPES.USERS));
        ENTITIES.put(GROUPS, Arrays.<Object>asList("Group", SearchFactory.TYPES.GROUPS));
        ENTITIES.put(ACCESS_PROFILES, Arrays.<Object>asList("AccessProfile", SearchFactory.TYPES.ACCESSPROFILES));
        ENTITIES.put(APPLICATIONS, Arrays.<Object>asList("Application", SearchFactory.TYPES.APPLICATION));
        ENTITIES.put(KERBEROS_SETTING, Arrays.<Object>asList("KerberosSettings", SearchFactory.TYPES.KERBEROS_SETTING));
        ENTITIES.put(PLANS, Arrays.<Object>asList("Plan", SearchFactory.TYPES.PLAN));
        ENTITIES.put(PACKAGES, Arrays.<Object>asList("Package", SearchFactory.TYPES.PACKAGE));
        ENTITIES.put(RULES, Arrays.<Object>asList("Rule", SearchFactory.TYPES.RULE));
        ENTITIES.put(ASSERTIONS, Arrays.<Object>asList("Assertion", SearchFactory.TYPES.ASSERTION));
        ENTITIES.put(GATEWAY_SCOPES, Arrays.<Object>asList("GatewayScope", SearchFactory.TYPES.GATEWAY_SCOPE));
        ENTITIES.put(PORTAL_GATEWAYS, Arrays.<Object>asList("PortalGateway", SearchFactory.TYPES.PORTAL_GATEWAY));
    }

    /** Id of one API in example parameter */
    public static final String APIS_EXAMPLE = APIS + "=e2996867-af49-4ac6-98e7-cba48837c13e";

    /** Id of one Alias in example parameter */
    public static final String ALIAS_EXAMPLE = ALIASES + "=d1885756-9e38-39b5-87d6-ba937726b02d";

    /** Id of one applications in example parameter */
    public static final String APPLICATIONS_EXAMPLE = APPLICATIONS + "=d1885756-9e38-39b5-87d6-ba937726b02d";

    /** Id of one Policy in example parameter */
    public static final String POLICIES_EXAMPLE = POLICIES + "=07b8d7b7-20b7-422e-8464-4b19d405c41a";

    /** Id of two Policy Actions in example parameter */
    public static final String POLICY_ACTIONS_EXAMPLE = POLICY_ACTIONS + "=20ca1e24-d6b2-430d-adf8-7a53a6cbaa53,c98805c4-9c05-47c0-84f0-c0855c0a9032";

    /** Name of one ApprovalConfiguration in example parameter */
    public static final String APPROVAL_CONFIGURATIONS_EXAMPLE = APPROVAL_CONFIGURATIONS + "=createApplication";

    /** Name of one outbound proxy in example parameter */
    public static final String OUTBOUND_PROXIES_EXAMPLE = OUTBOUND_PROXIES + "=testOutboundProxyAlias";

    /** Id of one URL aliases in example parameter */
    public static final String URL_ALIASES_EXAMPLE = URL_ALIASES + "=testUrlAlias";

    /** Id of one Keystore in example parameter */
    public static final String KEYSTORES_EXAMPLE = KEYSTORES + "=test_keystore";

    /** Id of one Truststore in example parameter */
    public static final String TRUSTSTORES_EXAMPLE = TRUSTSTORES + "=test_truststore";

    /** Id of one JNDI Provider Aliases in example parameter */
    public static final String JNDI_PROVIDER_ALIASES_EXAMPLE = JNDI_PROVIDER_ALIASES + "=test_jndiProviderAlias";

    /** Id of one JMS Connection Aliases in example parameter */
    public static final String JMS_CONNECTION_ALIASES_EXAMPLE = JMS_CONNECTION_ALIASES + "=test_jmsConnectionAlias";

    /** Id of one JMS Triggers in example parameter */
    public static final String JMS_TRIGGERS_EXAMPLE = JMS_TRIGGERS + "=test_jmsTrigger";

    /** Id of one Web Service Endpoint Aliases in example parameter */
    public static final String WS_ENDPOINT_ALIASES_EXAMPLE = WS_ENDPOINT_ALIASES + "=test_wsEndpointAlias";

    /** Id of one User in example parameter */
    public static final String USERS_EXAMPLE = USERS + "=7a6d3d40-44d8-4ab1-83df-5be63cdbae54";

    /** Id of one Group in example parameter */
    public static final String GROUPS_EXAMPLE = GROUPS + "=d6b38ff8-59a8-47bf-9fba-0bdb24ee5b48";

    /** Id of one Access Profile in example parameter */
    public static final String ACCESS_PROFILES_EXAMPLE = ACCESS_PROFILES + "=836fd806-4845-452f-9d7a-7e619e40a70e";

    /** Kerberos Setting in example parameter */
    public static final String KERBEROS_SETTING_EXAMPLE = KERBEROS_SETTING + "=kerberosSetting";

    /** Id of one Plan in example parameter */
    public static final String PLANS_EXAMPLE = PLANS + "=86d58023-be4b-4735-a08f-14e78131ce4a";

    /** Id of one Package in example parameter */
    public static final String PACKAGES_EXAMPLE = PACKAGES + "=73c93393-1477-4a99-9e44-c9b3e679de0c";

    /** Id of two Configuration in example parameter */
    public static final String CONFIGURATIONS_EXAMPLE = CONFIGURATIONS + "=loadBalancer,customContentTypes";

    /** Id of two Scope in example parameter */
    public static final String GATEWAY_SCOPES_EXAMPLE = GATEWAY_SCOPES + "=5f388f25-2a57-46b9-b199-9d58fc02a8c1,c98805c4-9c05-47c0-84f0-c0855c0a9032";

    /** Overwrite allowable values */
    public static final String OVERWRITE_ALLOWABLE_VALUES = "apis,policies,policyactions,applications,aliases,plans,packages,subscriptions,administrator_settings,portal_gateway,assertions,configurations,outboundProxies,urlAliases,keyStores,trustStores,JNDIProviderAliases,JMSConnectionAliases,JMSTriggers,webserviceEndpointAliases,users,groups,accessProfiles,kerberosSetting,*";

    /** Allowed approval configuration ids */
    public static final String ALLOWED_APPROVAL_CONFIGURATION_IDS = "createApplication,updateApplication,registerApplication,subscribePackage";

    /** Allowed configuration ids */
    public static final String ALLOWED_CONFIGURATION_IDS = "loadBalancer,keystore,mobileApp,extended,samlsso,misc,dashboard,customContentTypes,errorProcessing,auditlogDestinationConfig,gatewayDestinationConfig,jdbcDestinationConfig,desDestinationConfig,elasticsearchDestinationConfig,snmpDestinationConfig,emailDestinationConfig,apiPortalDestinationConfig,samlIssuer,logConfig,passwordRestrictions,passwordExpiry,accountLockSettings,ldapConfig,settings,cache,apiCallBackSettings";

    @Autowired
    private SearchManager searchManager;

    @Autowired
    private ConverterFactory converterFactory;

    /**
     * Handles the POST request. Imports API Gateway assets, or exports them
     * when the request carries the x-HTTP-Method-Override: GET header.
     * 
     * @param pipeline
     *            Input parameters of the service
     * @throws Exception
     *             If the import or the export fails
     */
    @SuppressWarnings("deprecation")
    @Override
    @Path(value = ARCHIVE_PATH, operations = @ApiOperation(nickname = IMPORT_EXPORT_APIGATEWAY_ASSETS, authorizations = @Authorization("Basic"), httpMethod = "POST", consumes = {
            "multipart/form-data", "application/json" }, produces = { "application/json",
                    "multipart/form-data" }, params = { @Parameter(paramType = "query", name = OVERWRITE, dataType = "string",
                            allowableValues = OVERWRITE_ALLOWABLE_VALUES), @Parameter(paramType = "query", name = FIXING_MISSING_VERSIONS, dataType = "string",
                                    allowableValues = BOOLEAN_ALLOWABLE_VALUES), @Parameter(paramType = "query", name = PRESERVE_ASSET_STATE, dataType = "string",
                                            allowableValues = BOOLEAN_ALLOWABLE_VALUES), @Parameter(paramType = "query", name = POLICIES, dataType = "string",
                                                    example = POLICIES_EXAMPLE, allowMultiple = true), @Parameter(paramType = "query", name = APIS, dataType = "string", example = APIS_EXAMPLE, allowMultiple = true),
            @Parameter(paramType = "query", name = ALIASES, dataType = "string", example = ALIAS_EXAMPLE, allowMultiple = true), @Parameter(paramType = "query", name = APPLICATIONS,
                                    dataType = "string", example = APPLICATIONS_EXAMPLE, allowMultiple = true),
            @Parameter(paramType = "query", name = APPROVAL_CONFIGURATIONS, dataType = "string", example = APPROVAL_CONFIGURATIONS_EXAMPLE, allowMultiple = true,
                                    allowableValues = ALLOWED_APPROVAL_CONFIGURATION_IDS),
            @Parameter(paramType = "query", name = OUTBOUND_PROXIES, dataType = "string", example = OUTBOUND_PROXIES_EXAMPLE,
                                    allowMultiple = true),
            @Parameter(paramType = "query", name = URL_ALIASES, dataType = "string", example = URL_ALIASES_EXAMPLE, allowMultiple = true),
            @Parameter(paramType = "query", name = KEYSTORES, dataType = "string", example = KEYSTORES_EXAMPLE, allowMultiple = true),
            @Parameter(paramType = "query", name = TRUSTSTORES, dataType = "string", example = TRUSTSTORES_EXAMPLE, allowMultiple = true),
            @Parameter(paramType = "query", name = JNDI_PROVIDER_ALIASES, dataType = "string", example = JNDI_PROVIDER_ALIASES_EXAMPLE, allowMultiple = true),
            @Parameter(paramType = "query", name = JMS_CONNECTION_ALIASES, dataType = "string", example = JMS_CONNECTION_ALIASES_EXAMPLE, allowMultiple = true),
            @Parameter(paramType = "query", name = JMS_TRIGGERS, dataType = "string", example = JMS_TRIGGERS_EXAMPLE, allowMultiple = true),
            @Parameter(paramType = "query", name = WS_ENDPOINT_ALIASES, dataType = "string", example = WS_ENDPOINT_ALIASES_EXAMPLE, allowMultiple = true),
            @Parameter(paramType = "query", name = USERS, dataType = "string", example = USERS_EXAMPLE, allowMultiple = true),
            @Parameter(paramType = "query", name = GROUPS, dataType = "string", example = GROUPS_EXAMPLE, allowMultiple = true),
            @Parameter(paramType = "query", name = ACCESS_PROFILES, dataType = "string", example = ACCESS_PROFILES_EXAMPLE, allowMultiple = true),
            @Parameter(paramType = "query", name = KERBEROS_SETTING, dataType = "string", example = KERBEROS_SETTING_EXAMPLE,
                                    allowableValues = KERBEROS_SETTING),
            @Parameter(paramType = "query", name = PLANS, dataType = "string", example = PLANS_EXAMPLE, allowMultiple = true),
            @Parameter(paramType = "query", name = PACKAGES, dataType = "string", example = PACKAGES_EXAMPLE, allowMultiple = true),
            @Parameter(paramType = "query", name = CONFIGURATIONS, dataType = "string", example = CONFIGURATIONS_EXAMPLE, allowMultiple = true,
                                    allowableValues = ALLOWED_CONFIGURATION_IDS),
            @Parameter(paramType = "query", name = GATEWAY_SCOPES, dataType = "string", example = GATEWAY_SCOPES_EXAMPLE, allowMultiple = true),
            @Parameter(paramType = "header", name = X_HTTP_METHOD_OVERRIDE, dataType = "string",
                                    allowableValues = X_HTTP_METHOD_OVERRIDE_VALUE),
            @Parameter(paramType = "body", dataType = EXPORT_CONTEXT_CLASS, defaultValue = "{}", name = "body"),
            @Parameter(paramType = "form", dataType = "file", value = "Zip file that contains the API Gateway asset needs to be imported", name = "zipFile") }, responses = {
                    @ApiResponse(code = 201, response = ArchiveLog.ArchiveResult.class, responseContainer = "List"),
                    @ApiResponse(code = 200), @ApiResponse(code = 401), @ApiResponse(code = 500),
                    @ApiResponse(code = 400) }))
    public void handlePostRequest(IData pipeline) throws Exception {
        MethodType methodType = getAuthMethodType(MethodType.POST);
        if(MethodType.POST == methodType)
        {
            doImportWithPost(pipeline);
        }
        else if(MethodType.GET == methodType)
        {
            doExportWithPost(pipeline);
        }
    }

    /**
     * If X-HTTP-Method-Override = GET header is provided, we change the method to GET.
     * @see com.zallador.apigateway.is.rest.resource.handler.IResourceHandler#getAuthMethodType(com.zallador.pg.security.MethodType)
     */
    @Override
    public MethodType getAuthMethodType(MethodType authMethodType)
    {
        if(MethodType.POST != authMethodType)
        {
            return authMethodType;
        }
        String httpMethodOverride = getHeaderValue(X_HTTP_METHOD_OVERRIDE);
        boolean isGet = X_HTTP_METHOD_OVERRIDE_VALUE.equalsIgnoreCase(httpMethodOverride);
        
        if(isGet)
        {
            LOG_RES.logger().debugString("HTTP Method overwrite with "+X_HTTP_METHOD_OVERRIDE+ ": "+X_HTTP_METHOD_OVERRIDE_VALUE);
            return MethodType.GET;
        }
        
        return authMethodType;
    }
    
    /**
     * Handles a POST export request.
     *
     * Reads the search parameters, determines the API gateway objects to
     * archive, calls the core code to archive API gateway assets of different
     * types and sends the resulting zip file as the response
     * 
     * @param pipeline
     *            Input parameters of the service
     * @throws Exception
     *             If an error during encoding ACDL Zip object occurred
     */
    private void doExportWithPost(IData pipeline) throws Exception {
        IDataCursor pipelineCursor = pipeline.getCursor();
        
      //Get archive manager bean
        ArchiveManager archiveManager = (ArchiveManager) BeanConfigUtil.getInstance()
        .getBean("archiveManager");

        APIGatewayServiceResponseUtils exceptionUtils = APIGatewayServiceResponseUtils.getInstance();
        
        boolean searchBodyAvailable = ((SearchConverter) converterFactory.getConverter(ResourceType.SEARCH))
                .isSearchBodyAvailable(pipelineCursor);
        ExportContext exportContext = new ExportContext();

        // Setup include options
        exportContext.setIncludeOptions(getIncludeOptions(pipelineCursor));
        Collection<ModelAcceptVisitor> apiGwObjects;
        
        // When the search body is absent, will get all API Gateway objects
        if (!searchBodyAvailable) {            
            apiGwObjects = searchManager.getAllAPIGatewayAssets();
        } else { // when the search body present, will get API Gateway objects
                 // only with given search parameter

            SearchContext searchContext = (SearchContext) converterFactory.getConverter(ResourceType.SEARCH)
                    .convertToObject(pipelineCursor);
            exportContext.initialize(searchContext);
            apiGwObjects = searchManager.getAPIGatewayAssets(exportContext, true);
        }

        // Check for empty collection
        if (apiGwObjects.isEmpty()) {
            LocalizedMessage msg = LOG_RES.newMessage(APIGATEWAY_EMPTY_COLLECTION_MSG_KEY);
            LOG_RES.logger().error(APIGATEWAY_EMPTY_COLLECTION_MSG_KEY);
            throw new BadRequestException(msg.getMessage());
        }

        LOG_RES.logger().info("0601.0021", exportContext); //$NON-NLS-1$

        addACDLDataToResponse(archiveManager.getACDLZipFile(apiGwObjects, exportContext.getIncludeOptions()).getZipFile());
        
        LOG_RES.logger().info("0601.0022", exportContext); //$NON-NLS-1$

        exceptionUtils.setResponseStatusCode(200);
        pipelineCursor.destroy();
    }

    /**
     * Handles a POST import request
     * 
     * @param pipeline
     *            Input parameters of the service
     * @throws Exception
     *             When imported API GW asset is null
     */
    @SuppressWarnings("deprecation")
    private void doImportWithPost(IData pipeline) throws Exception, MalformedURLException, JsonProcessingException {
        String constLocationParam = "location";
        String constOverwriteParam = "overwrite";
        String constFixingMissingVersionsParam = "fixingMissingVersions";
        String constContentStreamParam = "contentStream";        
        boolean promotion = isPromotionCall("x-Promote-Assets");
        IDataCursor pipelineCursor = pipeline.getCursor();
        ArchiveLog importLog = null;

        // Get params
        String location = IDataUtil.getString(pipelineCursor, constLocationParam);
        String overwrite = IDataUtil.getString(pipelineCursor, constOverwriteParam);
        boolean closeVersionGaps = IDataUtil.getBoolean(pipelineCursor, constFixingMissingVersionsParam, false);
        Object contentStream = IDataUtil.get(pipelineCursor, constContentStreamParam);
        boolean preserveAssetState = IDataUtil.getBoolean(pipelineCursor, "preserveAssetState", true);
        boolean overwriteAssetState = IDataUtil.getBoolean(pipelineCursor, "overwriteAssetState", true);
        // If preserve asset state is set to true, no changes to existing asset state on
        // destination environment. If overwriteAssetState is set to true only takes effect when
        // overwrite is set to true
        if (!preserveAssetState) {
            overwriteAssetState = preserveAssetState;
        }
        User owner = InvokeState.getCurrentUser();
        String userName = owner.getName();
        LOG_RES.logger().info("0601.0023", location, overwrite, overwriteAssetState, userName); //$NON-NLS-1$
        Rollback.Builder rollbackBuilder = new Rollback.Builder();

        if (location != null) {
            importLog = importWithLocation(location, overwrite, closeVersionGaps, overwriteAssetState, userName);
        } else if (contentStream != null) {
            importLog = importWithContentStream(promotion, overwrite, closeVersionGaps, contentStream,
                    overwriteAssetState, userName, rollbackBuilder, pipelineCursor);
        }

        // Clear the request to avoid error due to presence of body
        Service.doInvoke("pub.flow", "clearPipeline", pipeline);

        // Prepare response object
        if (importLog == null) {
            LocalizedMessage msg = LOG_RES.newMessage("0600.8889", new Object[] { "Import failed" });
            throw new BadRequestException(msg.getMessage());
        }
        Set<PrintArchiveResult> printImportResult = importLog.getArchiveResult();
        logResult(printImportResult.toArray());

        Converter converter = new ArchiveConverter();
        converter.convertToIDataArray(printImportResult.toArray(), pipelineCursor);

        // Add rollback
        if (promotion) {
            handlePromotionAfterImport(pipelineCursor, rollbackBuilder, printImportResult);
        }
        LOG_RES.logger().info("0601.0024", location, overwrite, overwriteAssetState, userName); //$NON-NLS-1$
        APIGatewayServiceResponseUtils exceptionUtils = APIGatewayServiceResponseUtils.getInstance();
        exceptionUtils.setResponseStatusCode(201);
        pipelineCursor.destroy();        
    }

    private void handlePromotionAfterImport(IDataCursor pipelineCursor, Rollback.Builder rollbackBuilder,
            Set<PrintArchiveResult> printImportResult) throws Exception {
        int failedCount = 0;
        for (PrintArchiveResult result : printImportResult) {
            if ("Failed".equals(result.getAssetObject().getStatus())) {
                failedCount++;
            } else {
                break;
            }
        }

        if (LOG_RES.logger().isDebugEnabled())
            LOG_RES.logger().debugString("handlePromotionAfterImport: fail count: " + failedCount); //$NON-NLS-1$

        if (failedCount < printImportResult.size()) {
            String sourceStage = getHeaderValue("sourceStage");
            String name = getHeaderValue("promotionName");
            String description = getHeaderValue("description");
            String promotionId = getHeaderValue("promotionId");
            String promotedBy = getHeaderValue("promotedBy");

            RollbackManager rollbackManager = (RollbackManager) BeanConfigUtil.getInstance()
                    .getBean("rollbackManager");
            Rollback rollback = rollbackBuilder.withSourceStage(sourceStage).withName(name).withDescription(description)
                    .withPromotedAssets(printImportResult).withPromotedBy(promotedBy).withPromotionId(promotionId)
                    .build();
            rollbackManager.createRollback(rollback);

            if (LOG_RES.logger().isDebugEnabled())
                LOG_RES.logger().debugString("handlePromotionAfterImport: rollback " + name + " created"); //$NON-NLS-1$
        }
    }

    @SuppressWarnings("null")
    private ArchiveLog importWithContentStream(boolean promotion, String overwrite, boolean closeVersionGaps,
            Object contentStream, boolean overwriteAssetState, String userName, Rollback.Builder rollbackBuilder,
            IDataCursor pipelineCursor) throws Exception {
        ArchiveLog importLog = null;
        
        // Calling an internal esb service, which creates contentStream as MimeData
        // The MimeData object has the actual content and the headers for
        // each section.
        // The MimeData object is passed to another esb service which
        // extracts the headers and content from the MimeData object
        IData mimeSrvcInput = IDataFactory.create();
        IDataCursor mimeSrvcInputCursor = mimeSrvcInput.getCursor();
        IDataUtil.put(mimeSrvcInputCursor, "input", contentStream);
        ISServiceManager service = ((ISServiceManager) BeanConfigUtil.getInstance()
                .getBean("serviceManager"));
        IData responseIData = service.doInvoke("apigateway.internalEsbServices", "createMimeData", mimeSrvcInput);
        IDataCursor cursor = responseIData.getCursor();
        Object mimeData = IDataUtil.get(cursor, "mimeData");
        int numParts = IDataUtil.getInt(cursor, "numParts", -1);
        LOG_RES.logger().info("0001.0075", numParts);

        for (int index = 0; index < numParts; index++) {
            IData extractContentInput = IDataFactory.create();
            IDataCursor extractContentCursor = extractContentInput.getCursor();
            IDataUtil.put(extractContentCursor, "index", index);
            IDataUtil.put(extractContentCursor, "mimeData", mimeData);

            // Calling the esb service to get the headers and content from the mime data
            // object
            IData idata = service.doInvoke("apigateway.internalEsbServices", "extractContent", extractContentInput);
            IDataCursor cur = idata.getCursor();
            String header = IDataUtil.getString(cur, "headers");

            // Converting the headers of the section to a Map
            ObjectMapper mapper = new ObjectMapper();

            TypeReference<HashMap<String, String>> typeRef = new TypeReference<HashMap<String, String>>() {
            };
            Map<String, String> responseHeaders = mapper.readValue(header, typeRef);

            String contentTypeText = HttpUtils.getHeaderValue(responseHeaders, "Content-Type", null);
            Object contentObj = IDataUtil.get(cur, "content");
            ArchiveLog localImportLog = importArchive(overwrite, overwriteAssetState, userName, promotion,
                    rollbackBuilder, closeVersionGaps, pipelineCursor, contentTypeText, (ByteArrayInputStream) contentObj);
            // Handling the import log object, so that the multipart import will be
            // considered
            // and then appended to the overall ArchiveLog Object for the
            // import-all-assets call
            if (localImportLog != null) {
                if (importLog == null) {
                    importLog = new ArchiveLog();
                }
                importLog.addPrintArchiveResultSet(localImportLog.getArchiveResult());
            }
        }
        return importLog;
    }

    /**
     * Imports the archive read from the given location.
     * 
     * @param location
     *            URL of the archive
     * @param overwrite
     *            Asset types to overwrite
     * @param closeVersionGaps
     *            Whether missing versions are fixed
     * @param overwriteAssetState
     *            Whether the asset state is overwritten
     * @param userName
     *            Name of the importing user
     * @return the import log
     * @throws MalformedURLException
     *             If the location is not a valid URL
     */
    private ArchiveLog importWithLocation(String location, String overwrite, boolean closeVersionGaps,
            boolean overwriteAssetState, String userName) throws MalformedURLException {
        ArchiveLog importLog = null; 
        if(BaseCommonUtils.isIPDenied(location)) {
            LocalizedMessage msg = LOG_RES.newMessage("0600.0023", new Object[] { location });
            LOG_RES.logger().infoString(msg);
            throw new BadRequestException(msg.getMessage());
        }
        URL url = new URL(location);
        String protocol = url.getProtocol();
        if (!"http".equalsIgnoreCase(protocol) && !"https".equalsIgnoreCase(protocol)) {
            LocalizedMessage msg = LOG_RES.newMessage("0600.0023", new Object[] { location });
            LOG_RES.logger().infoString(msg);
            throw new BadRequestException(msg.getMessage());
        }
        try (InputStream inputStream = url.openStream()) {
            ArchiveManager archiveManager = (ArchiveManager) BeanConfigUtil.getInstance()
                    .getBean("archiveManager");
            importLog = archiveManager.importArchive(inputStream, overwrite, overwriteAssetState, userName,
                    closeVersionGaps);
        } catch (Exception ex) {
            LocalizedMessage msg = LOG_RES.newMessage("0601.0018", new Object[] { "", ex.getMessage() }); //$NON-NLS-1$
            LOG_RES.logger().error("0601.0018", new Object[] { ex.getLocalizedMessage() }, ex); //$NON-NLS-1$
            throw new BadRequestException(msg.getMessage(), ex);
        }
        return importLog;
    }

    private boolean isPromotionCall(String key) {
        String promotionAssets = getHeaderValue(key);
        return "true".equalsIgnoreCase(promotionAssets);
    }

    private ACDLGenerator.IncludeOptions getIncludeOptions(IDataCursor pipelineCur) {
        SearchConverter converter = ((SearchConverter) converterFactory.getConverter(ResourceType.SEARCH));
        IData includeOptionsIData = IDataUtil.getIData(pipelineCur, "includeOptions");
        String includeOptionPayload = null;
        if (includeOptionsIData != null) {
            try {
                includeOptionPayload = converter.documentToJsonString(includeOptionsIData);
            } catch (Exception e) {
                LOG_RES.logger().debugString(e.getMessage());
            }
        }
        ACDLGenerator.IncludeOptions includeOptions = new ACDLGenerator.IncludeOptions();
        if (CollectionUtils.neitherNullNorEmpty(includeOptionPayload)) {
            ObjectMapper mapper = new ObjectMapper();
            try {
                includeOptions = mapper.readValue(includeOptionPayload, ACDLGenerator.IncludeOptions.class);
            } catch (Exception ex) {
                LOG_RES.logger().error(DEBUG_KEY, "Exception while trying to read include options for exporting assets - " + ex.getMessage());
                throw new BadRequestException(ex.getMessage(), ex);
            }
        } else {
            includeOptions.setIncludeAll(true);
        }
        return includeOptions;
    }

    private String getHeaderValue(String key) {
        InvokeState is = InvokeState.getCurrentState();
        String fieldValue = null;
        if (is != null) {
            ProtocolInfoIf protocolInfo = is.getProtocolInfoIf();
            if (protocolInfo instanceof HTTPState) {
                HTTPState httpState = (HTTPState) protocolInfo;
                fieldValue = httpState.getReqHdr().getFieldValue(key);
            }
        }
        return fieldValue;
    }

    /**
     * Imports one zip part of a multipart request. Parts with a content type
     * other than a zip or octet stream are skipped.
     * 
     * @return the import log, or null if the part was skipped
     * @throws Exception
     *             If the import fails
     */
    private ArchiveLog importArchive(String overwrite, boolean preserverAssetState, String user, boolean promotion,
            Rollback.Builder rollbackBuilder, boolean closeVersionGaps, IDataCursor pipelineCursor, String contentTypeText,
            ByteArrayInputStream contentObj) throws Exception {
        String constContentTypeXZipCompressed = "application/x-zip-compressed";
        String constContentTypeOctetStream = "application/octet-stream";
        String constContentTypeZip = "application/zip";

        ArchiveManager archiveManager = (ArchiveManager) BeanConfigUtil.getInstance()
                .getBean("archiveManager");
        ArchiveLog importLog = null;
        Map<String, List<String>> importAssetsMap = createImportAssetsMap(pipelineCursor);

        if (!constContentTypeZip.equals(contentTypeText) && !constContentTypeXZipCompressed.equals(contentTypeText)
                && !constContentTypeOctetStream.equals(contentTypeText)) {
            LOG_RES.logger().warn("0601.0004", new Object[] { contentTypeText }); //$NON-NLS-1$
        } else {
            try (ZipInputStream zipImputStream = new ZipInputStream(contentObj)) {
                Map<String, List<Object>> allEntitiesMap = new HashMap<String, List<Object>>();
                allEntitiesMap.putAll(ENTITIES);
                allEntitiesMap.put(APIS, Arrays.<Object>asList("API", SearchFactory.TYPES.API));
                allEntitiesMap.put(ALIASES, Arrays.<Object>asList("Alias", SearchFactory.TYPES.ALIAS));
                allEntitiesMap.remove(POLICY_ACTIONS);

                importLog = archiveManager.importArchive(zipImputStream, overwrite, preserverAssetState, user,
                        promotion, rollbackBuilder, closeVersionGaps, importAssetsMap, allEntitiesMap);
            }
        }
        return importLog;
    }

    private static Map<String, List<String>> createImportAssetsMap(IDataCursor pipelineCursor) {
        Map<String, List<String>> importAssetsMap = new HashMap<String, List<String>>();
        putToImportMap(importAssetsMap, "API", IDataUtil.getString(pipelineCursor, APIS));
        putToImportMap(importAssetsMap, "Alias", IDataUtil.getString(pipelineCursor, ALIASES));
        putToImportMap(importAssetsMap, "Application", IDataUtil.getString(pipelineCursor, APPLICATIONS));
        putToImportMap(importAssetsMap, "Policy", IDataUtil.getString(pipelineCursor, POLICIES));
        putToImportMap(importAssetsMap, "AdministratorSetting", IDataUtil.getString(pipelineCursor, CONFIGURATIONS));
        putToImportMap(importAssetsMap, "ApprovalConfiguration", IDataUtil.getString(pipelineCursor, APPROVAL_CONFIGURATIONS));
        putToImportMap(importAssetsMap, "OutboundProxy", IDataUtil.getString(pipelineCursor, OUTBOUND_PROXIES));
        putToImportMap(importAssetsMap, "UrlAlias", IDataUtil.getString(pipelineCursor, URL_ALIASES));
        putToImportMap(importAssetsMap, "Keystore", IDataUtil.getString(pipelineCursor, KEYSTORES));
        putToImportMap(importAssetsMap, "Truststore", IDataUtil.getString(pipelineCursor, TRUSTSTORES));
        putToImportMap(importAssetsMap, "JndiProviderAlias", IDataUtil.getString(pipelineCursor, JNDI_PROVIDER_ALIASES));
        putToImportMap(importAssetsMap, "JmsConnectionAlias", IDataUtil.getString(pipelineCursor, JMS_CONNECTION_ALIASES));
        putToImportMap(importAssetsMap, "JmsTrigger", IDataUtil.getString(pipelineCursor, JMS_TRIGGERS));
        putToImportMap(importAssetsMap, "WebServiceEndpointAlias", IDataUtil.getString(pipelineCursor, WS_ENDPOINT_ALIASES));
        putToImportMap(importAssetsMap, "User", IDataUtil.getString(pipelineCursor, USERS));
        putToImportMap(importAssetsMap, "Group", IDataUtil.getString(pipelineCursor, GROUPS));
        putToImportMap(importAssetsMap, "AccessProfile", IDataUtil.getString(pipelineCursor, ACCESS_PROFILES));
        putToImportMap(importAssetsMap, "KerberosSettings", IDataUtil.getString(pipelineCursor, KERBEROS_SETTING));
        putToImportMap(importAssetsMap, "Plan", IDataUtil.getString(pipelineCursor, PLANS));
        putToImportMap(importAssetsMap, "Package", IDataUtil.getString(pipelineCursor, PACKAGES));
        putToImportMap(importAssetsMap, "Subscription", IDataUtil.getString(pipelineCursor, SUBSCRIPTIONS));
        putToImportMap(importAssetsMap, "Assertion", IDataUtil.getString(pipelineCursor, ASSERTIONS));
        return importAssetsMap;
    }

    private static void putToImportMap(Map<String, List<String>> assetsMap, String assetType, String assetCSV) {
        if (assetCSV == null) {
            return;
        }
        assetsMap.put(assetType, Stream.of(assetCSV.split(",", -1)).collect(Collectors.toList()));
    }

    private void logResult(Object[] objects) throws JsonProcessingException {
        ObjectMapper mapper = new ObjectMapper();
        for (Object object : objects) {
            PrintArchiveResult importResult = (PrintArchiveResult) object;
            ObjectNode node = mapper.createObjectNode();
            node.putPOJO(importResult.getAssetType(), importResult.getAssetObject());
            String logString = mapper.writeValueAsString(node);
            LocalizedMessage localMsgSuccess = LOG_RES.newMessage("0601.0007"); //$NON-NLS-1$
            String msgSuccess = localMsgSuccess.getMessage();
            msgSuccess = msgSuccess.trim();
            if (msgSuccess.equals(importResult.getAssetObject().getStatus())) {
                LOG_RES.logger().info("0601.0002", new Object[] { logString });//$NON-NLS-1$ 
            } else {
                LOG_RES.logger().warn("0601.0003", new Object[] { logString });//$NON-NLS-1$
            }
        }
    }

    /**
     * Since import API a POST operation, this method is disabled
     */
    @Override
    public void handlePutRequest(IData pipeline) throws Exception {

    }

    /**
     * Sends the given ACDL zip file to the client as the response body
     *
     * @param acdlZipFile
     *            Contains the zip object containing ACDL information to be sent
     *            to the client.
     */
    private void addACDLDataToResponse(ACDLZipFile acdlZipFile) {
        String constContentTypeZip = "application/zip";
        byte[] zipData = acdlZipFile.getZipFileDataAsByteArray();

        try {
            IData input = IDataFactory.create();
            IDataCursor idc = input.getCursor();
            idc.insertAfter("responseBytes", zipData);
            idc.insertAfter("contentType", constContentTypeZip);
            idc.destroy();

            Service.doInvoke("pub.flow", "setResponse2", input);

        } catch (Exception e) {
            LOG_RES.logger().error("0150.0001", new Object[] { e.getMessage() });//$NON-NLS-1$
            throw new RuntimeException(e.getMessage(), e);
        }
    }

    /**
     * Handles the GET request for exporting API Gateway assets
     *
     * Reads the search parameters, determines the API gateway objects to
     * archive, calls the core code to archive API gateway assets of
     * different types and sends the resulting zip file as the response
     * 
     * @param pipeline
     *            Input parameters of the service
     * @throws Exception
     *             If an error during encoding ACDL Zip object occurred
     */
    @Override
    @Path(value = ARCHIVE_PATH, operations = @ApiOperation(nickname = EXPORT_API_GATEWAY_ASSETS, authorizations = @Authorization("Basic"), consumes = "application/json", produces = "multipart/form-data" //$NON-NLS-1$
            , params = { @Parameter(paramType = "query", name = INCLUDE_APPLICATIONS, dataType = "string", example = INCLUDE_APPLICATIONS_EXAMPLE), //$NON-NLS-1$
                    @Parameter(paramType = "query", name = INCLUDE_USERS, dataType = "string", example = INCLUDE_USERS_EXAMPLE), //$NON-NLS-1$
                    @Parameter(paramType = "query", name = INCLUDE_GROUPS, dataType = "string", example = INCLUDE_GROUPS_EXAMPLE), //$NON-NLS-1$
                    @Parameter(paramType = "query", name = INCLUDE_TRUSTSTORES, dataType = "string", example = INCLUDE_TRUSTSTORES_EXAMPLE), //$NON-NLS-1$
                    @Parameter(paramType = "query", name = POLICIES, dataType = "string", example = POLICIES_EXAMPLE, allowMultiple = true), //$NON-NLS-1$
                    @Parameter(paramType = "query", name = APIS, dataType = "string", example = APIS_EXAMPLE, allowMultiple = true), //$NON-NLS-1$
                    @Parameter(paramType = "query", name = ALIASES, dataType = "string", example = ALIAS_EXAMPLE, allowMultiple = true), //$NON-NLS-1$
                    @Parameter(paramType = "query", name = APPLICATIONS, dataType = "string", example = APPLICATIONS_EXAMPLE, allowMultiple = true), //$NON-NLS-1$
                    @Parameter(paramType = "query", name = POLICY_ACTIONS, dataType = "string", example = POLICY_ACTIONS_EXAMPLE, allowMultiple = true), //$NON-NLS-1$
                    @Parameter(paramType = "query", name = APPROVAL_CONFIGURATIONS, dataType = "string", example = APPROVAL_CONFIGURATIONS_EXAMPLE, //$NON-NLS-1$
                                    allowMultiple = true, allowableValues = ALLOWED_APPROVAL_CONFIGURATION_IDS),
                    @Parameter(paramType = "query", name = OUTBOUND_PROXIES, dataType = "string", example = OUTBOUND_PROXIES_EXAMPLE, //$NON-NLS-1$
                                    allowMultiple = true),
                    @Parameter(paramType = "query", name = URL_ALIASES, dataType = "string", example = URL_ALIASES_EXAMPLE, allowMultiple = true),
                    @Parameter(paramType = "query", name = KEYSTORES, dataType = "string", example = KEYSTORES_EXAMPLE, allowMultiple = true), //$NON-NLS-1$
                    @Parameter(paramType = "query", name = TRUSTSTORES, dataType = "string", example = TRUSTSTORES_EXAMPLE, allowMultiple = true), //$NON-NLS-1$
                    @Parameter(paramType = "query", name = JNDI_PROVIDER_ALIASES, dataType = "string", example = JNDI_PROVIDER_ALIASES_EXAMPLE, //$NON-NLS-1$
                                    allowMultiple = true),
                    @Parameter(paramType = "query", name = JMS_CONNECTION_ALIASES, dataType = "string", example = JMS_CONNECTION_ALIASES_EXAMPLE, //$NON-NLS-1$
                                    allowMultiple = true),
                    @Parameter(paramType = "query", name = JMS_TRIGGERS, dataType = "string", example = JMS_TRIGGERS_EXAMPLE, allowMultiple = true), //$NON-NLS-1$
                    @Parameter(paramType = "query", name = WS_ENDPOINT_ALIASES, dataType = "string", example = WS_ENDPOINT_ALIASES_EXAMPLE, //$NON-NLS-1$
                                    allowMultiple = true),
                    @Parameter(paramType = "query", name = USERS, dataType = "string", example = USERS_EXAMPLE, allowMultiple = true), //$NON-NLS-1$
                    @Parameter(paramType = "query", name = GROUPS, dataType = "string", example = GROUPS_EXAMPLE, allowMultiple = true), //$NON-NLS-1$
                    @Parameter(paramType = "query", name = ACCESS_PROFILES, dataType = "string", example = ACCESS_PROFILES_EXAMPLE, allowMultiple = true), //$NON-NLS-1$
                    @Parameter(paramType = "query", name = KERBEROS_SETTING, dataType = "string", example = KERBEROS_SETTING_EXAMPLE, //$NON-NLS-1$
                                    allowableValues = KERBEROS_SETTING),
                    @Parameter(paramType = "query", name = PLANS, dataType = "string", example = PLANS_EXAMPLE, allowMultiple = true), //$NON-NLS-1$
                    @Parameter(paramType = "query", name = PACKAGES, dataType = "string", example = PACKAGES_EXAMPLE, allowMultiple = true), //$NON-NLS-1$
                    // @formatter:off
                    @Parameter(paramType = "query", name = CONFIGURATIONS, dataType = "string", example = CONFIGURATIONS_EXAMPLE, //$NON-NLS-1$ 
                                    allowMultiple = true, allowableValues = ALLOWED_CONFIGURATION_IDS),
                    @Parameter(paramType = "query", name = GATEWAY_SCOPES, dataType = "string", example = GATEWAY_SCOPES_EXAMPLE, allowMultiple = true) } //$NON-NLS-1$
            , // @formatter:on
            responses = { @ApiResponse(code = 200), @ApiResponse(code = 401), @ApiResponse(code = 400),
                    @ApiResponse(code = 500) })) // @formatter:off
    public void handleGetRequest(IData pipeline) throws Exception {
        try {
            addACDLDataToResponse(getACDLZipFile(pipeline));
        } catch (Exception ex) {
            String exMessage = (ex.getMessage() != null) ? ex.getMessage() : ex.getClass().getName();
            LOG_RES.logger().error("0600.9999", " during handleGetRequest - " + exMessage);
            throw ex;
        }
    }

    private ACDLZipFile getACDLZipFile(IData pipeline) throws Exception {        
        // Get archive manager bean
        ArchiveManager archiveManager = (ArchiveManager) BeanConfigUtil.getInstance().getBean("archiveManager");
        
        // Get Cursor on pipeline
        IDataCursor pipelineCur = pipeline.getCursor();

        // Extract API gateway assets ids

        String apis = IDataUtil.getString(pipelineCur, APIS);
        String aliases = IDataUtil.getString(pipelineCur, ALIASES);
        boolean includeRegisteredApplications = IDataUtil.getBoolean(pipelineCur, INCLUDE_REGISTERED_APPLICATIONS);
        boolean includeApplications = IDataUtil.getBoolean(pipelineCur, INCLUDE_APPLICATIONS);
        boolean includeSubscriptions = IDataUtil.getBoolean(pipelineCur, INCLUDE_SUBSCRIPTIONS);
        boolean includeDocuments = IDataUtil.getBoolean(pipelineCur, INCLUDE_DOCUMENTS);
        boolean includeTruststores = IDataUtil.getBoolean(pipelineCur, INCLUDE_TRUSTSTORES);
        boolean includeUsers = IDataUtil.getBoolean(pipelineCur, INCLUDE_USERS);
        boolean includeGroups = IDataUtil.getBoolean(pipelineCur, INCLUDE_GROUPS);
        boolean includeAccessProfiles = IDataUtil.getBoolean(pipelineCur, INCLUDE_ACCESS_PROFILES);
        boolean includeApis = false;

        String message = APIS + " = " + apis + ", " + ALIASES + " = " + aliases;
        LOG_RES.logger().info("0601.0021", new Object[] { message }); //$NON-NLS-1$

        // Get API GW assets from API GW data store
        Collection<ModelAcceptVisitor> apiGwObjects = new HashSet<>();

        if (apis != null) {
            Collection<BaseGatewayAPI> apisCollection = (Collection<BaseGatewayAPI>) ArchiveManager.getEntities(apis, "API", SearchFactory.TYPES.API);
            if (apisCollection == null) {
                LocalizedMessage msg = LOG_RES.newMessage("0600.0001", new Object[] { apis }); //$NON-NLS-1$
                LOG_RES.logger().error("0600.0001", new Object[] { apis }); //$NON-NLS-1$
                throw new BadRequestException(msg.getMessage());
            }
            apiGwObjects.addAll(apisCollection);
        }

        if (aliases != null) {
            Collection<Alias> aliasCollection = (Collection<Alias>) ArchiveManager.getEntities(aliases, "Alias", SearchFactory.TYPES.ALIAS);
            if (aliasCollection == null) {
                LocalizedMessage msg = LOG_RES.newMessage("0600.0002", new Object[] { aliases }); //$NON-NLS-1$
                LOG_RES.logger().error("0600.0002", new Object[] { aliases });//$NON-NLS-1$
                throw new BadRequestException(msg.getMessage());
            }
            apiGwObjects.addAll(aliasCollection);
            includeApis = true;
        }
        
        for(Map.Entry<String, List<Object>> entry : ENTITIES.entrySet()) {
            String ids = IDataUtil.getString(pipelineCur, entry.getKey());
            if(ids == null) continue;
            
            message = message + ", " + entry.getKey() + " = " + ids;
            Collection<? extends ModelAcceptVisitor> entities = ArchiveManager.getEntities(ids, (String)entry.getValue().get(0), (SearchFactory.TYPES)entry.getValue().get(1));
            
            if (entities == null) {
                LocalizedMessage msg = LOG_RES.newMessage("0600.0002", new Object[] { ids }); //$NON-NLS-1$
                LOG_RES.logger().error("0600.0002", new Object[] { ids });//$NON-NLS-1$
                throw new BadRequestException(msg.getMessage());
            }
            
            apiGwObjects.addAll(entities);   
            
            if(APPLICATIONS.equals(entry.getKey()))
                includeApis = true;
        }
        
        // clear the request to avoid error due to presence of body
        Service.doInvoke("pub.flow", "clearPipeline", pipeline);

        LOG_RES.logger().info("0601.0021", new Object[] { message }); //$NON-NLS-1$

        if (apiGwObjects.isEmpty()) {
            LocalizedMessage msg = LOG_RES.newMessage("0600.0003");
            LOG_RES.logger().error("0600.0003");
            throw new BadRequestException(msg.getMessage());
        }

        pipelineCur.destroy();

        ACDLGenerator.IncludeOptions includeOptions = new ACDLGenerator.IncludeOptions();
        includeOptions.setIncludeApplications(includeApplications);
        includeOptions.setIncludeRegisteredApplications(includeRegisteredApplications);
        includeOptions.setIncludeApis(includeApis);
        includeOptions.setIncludeDocuments(includeDocuments);
        includeOptions.setIncludeSubscriptions(includeSubscriptions);
        includeOptions.setIncludeTruststores(includeTruststores);
        includeOptions.setIncludeUsers(includeUsers);
        includeOptions.setIncludeGroups(includeGroups);
        includeOptions.setIncludeAccessProfiles(includeAccessProfiles);

        ACDLZipFile acdlZipFile = archiveManager.getACDLZipFile(apiGwObjects, includeOptions).getZipFile();

        LOG_RES.logger().info("0601.0022", new Object[] { message }); //$NON-NLS-1$
        return acdlZipFile;
    }

    @Override
    public int handleDeleteRequest(IData pipeline) throws Exception {
        return 0;
    }
}
