/*
 * Serves the gateway's configuration REST resources by routing GET and PUT pipelines into one
 * static delegator method. The @Paths annotations on handleGetRequest and handlePutRequest
 * document endpoints, request bodies and response models, but neither method body reads them; both
 * pass the pipeline and an operation name to delegator. delegator reads configId from the
 * pipeline, checks it against ConfigurationManager, asks UMCUtil for a privilege taken from
 * configIdPrivilegeMap on PUT, and uses one CONFIGURATION converter in both directions. On PUT the
 * converter turns pipeline input into a Configuration that is saved and re-read; on GET the stored
 * Configuration is written back. In both cases the pipeline is first emptied through the pub.flow
 * clearPipeline service, so the caller receives only the converted configuration.
 */
package com.zallador.apigateway.is.rest.resource.handler.configurations;

import com.zallador.apigateway.api.model.configuration.Configuration;
import com.zallador.apigateway.api.model.sso.SSOConfiguration;
import com.zallador.apigateway.api.model.swaggerDoc.AccountLockSettings;
import com.zallador.apigateway.api.model.swaggerDoc.AnalyticsDataStoreDestination;
import com.zallador.apigateway.api.model.swaggerDoc.AuditLogDestination;
import com.zallador.apigateway.api.model.swaggerDoc.CSCommunicationDestination;
import com.zallador.apigateway.api.model.swaggerDoc.CSSNMPDestination;
import com.zallador.apigateway.api.model.swaggerDoc.CallbackProcessorSettings;
import com.zallador.apigateway.api.model.swaggerDoc.CustomContentType;
import com.zallador.apigateway.api.model.swaggerDoc.DenyByIPForFailedAuthConfig;
import com.zallador.apigateway.api.model.swaggerDoc.Destination;
import com.zallador.apigateway.api.model.swaggerDoc.ElasticsearchDestination;
import com.zallador.apigateway.api.model.swaggerDoc.EmailDestination;
import com.zallador.apigateway.api.model.swaggerDoc.ErrorProcessing;
import com.zallador.apigateway.api.model.swaggerDoc.ExtendedSettingsOutput;
import com.zallador.apigateway.api.model.swaggerDoc.InputLdapConfiguration;
import com.zallador.apigateway.api.model.swaggerDoc.KeystoreTruststore;
import com.zallador.apigateway.api.model.swaggerDoc.LoadBalancer;
import com.zallador.apigateway.api.model.swaggerDoc.LogConfiguration;
import com.zallador.apigateway.api.model.swaggerDoc.PasswordExpirySettings;
import com.zallador.apigateway.api.model.swaggerDoc.PasswordRestrictions;
import com.zallador.apigateway.api.model.swaggerDoc.SNMPDestination;
import com.zallador.apigateway.api.model.swaggerDoc.WhiteListedIPs;
import com.zallador.apigateway.cache.GatewayCacheConfig;
import com.zallador.apigateway.core.manager.ConfigurationManager;
import com.zallador.apigateway.is.ResourceType;
import com.zallador.apigateway.is.converter.Converter;
import com.zallador.apigateway.is.converter.ConverterFactory;
import com.zallador.apigateway.is.managers.ISServiceManager;
import com.zallador.apigateway.is.rest.resource.handler.IResourceHandler;
import com.zallador.apigateway.is.rest.swagger.annotations.ApiOperation;
import com.zallador.apigateway.is.rest.swagger.annotations.ApiResponse;
import com.zallador.apigateway.is.rest.swagger.annotations.Path;
import com.zallador.apigateway.is.rest.swagger.annotations.Paths;
import com.zallador.apigateway.is.util.UMCUtil;
import com.zallador.pg.exceptions.BadRequestException;
import com.zallador.pg.exceptions.ResourceConflictException;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.webmethods.sc.LocalizedMessage;
import com.wm.app.b2b.server.InvokeState;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;

import io.swagger.annotations.Authorization;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * Holds no instance fields; the path constants, logging resources and privilege map are all
 * static, so every instance routes to the same static delegator and shares one privilege map. Of
 * the four IResourceHandler request methods, only handleGetRequest and handlePutRequest call
 * delegator.
 */
public class ConfigurationsResourceHandler implements IResourceHandler{
    private static final String CONFIGURATIONS_LOAD_BALANCER = "/configurations/loadBalancer";
    private static final String CONFIGURATIONS_WHITELISTED_IPS = "/configurations/whiteListingIPs";
    /**
     * The settings segment lower-cases to key settings, which maps to Manage General
     * Administration. The map also holds a separate key extended with the same privilege, so
     * either id needs the same privilege on PUT.
     */
    private static final String CONFIGURATIONS_SETTINGS = "/configurations/settings";
    private static final String CONFIGURATIONS_SERVICE_FAULT="/configurations/errorProcessing";
    /**
     * The constant's name mentions truststore but the path segment is just keystore. That segment
     * matches map key keystore, so a PUT with configId keystore is authorized against Manage
     * Security Administration.
     */
    private static final String CONFIGURATIONS_KEYSTORE_TRUSTSTORE="/configurations/keystore";
    /**
     * logConfig lower-cases to logconfig, which maps to Manage System Settings rather than to the
     * security privilege used by the other password and account settings.
     */
    private static final String CONFIGURATIONS_LOG_CONFIG="/configurations/logConfig";
    /**
     * samlsso is already lower case, so the configId needs no case change to hit its entry. It
     * maps to Manage System Settings.
     */
    private static final String CONFIGURATIONS_SSO_CONFIG="/configurations/samlsso";
    /**
     * Each destination path from here down to the portal entry ends in a segment whose lower-cased
     * form maps to Manage Destination Administration. For example, auditlogDestinationConfig
     * becomes auditlogdestinationconfig.
     */
    private static final String CONFIGURATIONS_DESTINATIONS_AUDIT_LOG="/configurations/auditlogDestinationConfig";
    private static final String CONFIGURATIONS_DESTINATIONS_CS_COMMUNICATION="/configurations/centraSiteDestinationCommunicationConfig";
    private static final String CONFIGURATIONS_DESTINATIONS_CS_SNMP="/configurations/centraSiteDestinationSNMPConfig";
    private static final String CONFIGURATIONS_DESTINATIONS_API_GATEWAY="/configurations/gatewayDestinationConfig";
    private static final String CONFIGURATIONS_DESTINATIONS_DATABASE="/configurations/jdbcDestinationConfig";
    private static final String CONFIGURATIONS_DESTINATIONS_DES="/configurations/desDestinationConfig";
    private static final String CONFIGURATIONS_DESTINATIONS_ELASTICSEARCH="/configurations/elasticsearchDestinationConfig";
    private static final String CONFIGURATIONS_DESTINATIONS_ANALYTICS_DS="/configurations/analyticsDataStoreDestinationConfig";
    private static final String CONFIGURATIONS_DESTINATIONS_SNMP="/configurations/snmpDestinationConfig";
    private static final String CONFIGURATIONS_DESTINATIONS_EMAIL="/configurations/emailDestinationConfig";
    private static final String CONFIGURATIONS_DESTINATIONS_API_PORTAL= "/configurations/apiPortalDestinationConfig";
    /**
     * ldapConfig and the three password and account paths below lower-case to keys that all
     * require Manage Security Administration on PUT. Examples are ldapconfig,
     * passwordrestrictions, passwordexpiry and accountlocksettings.
     */
    private static final String CONFIGURATIONS_LDAPCONFIG= "/configurations/ldapConfig";
    private static final String CONFIGURATIONS_PASSWORD_RESTRICTIONS= "/configurations/passwordRestrictions";
    private static final String CONFIGURATIONS_PASSWORD_EXPIRY_SETTINGS= "/configurations/passwordExpiry";
    private static final String CONFIGURATIONS_ACCOUNT_LOCK_SETTINGS= "/configurations/accountLockSettings";
    /**
     * denyByIPForFailedAuthConfig mixes upper-case runs such as IP, and lower-cases to
     * denybyipforfailedauthconfig. That is the exact spelling of its map key, which maps to Manage
     * Security Administration.
     */
    private static final String CONFIGURATIONS_DENY_BY_IP_FOR_FAILED_AUTH= "/configurations/denyByIPForFailedAuthConfig";
    /**
     * cache maps to Manage General Administration, the same privilege as loadbalancer,
     * whitelistingips and settings.
     */
    private static final String CONFIGURATIONS_CACHE= "/configurations/cache";
    private static final String CONFIGURATIONS_CUSTOM_CONTENT_TYPES= "/configurations/customContentTypes";
    /**
     * The segment apiCallBackSettings has a capital B, but lower-casing removes the difference.
     * The configId lookup therefore finds key apicallbacksettings, mapped to Manage General
     * Administration.
     */
    private static final String CONFIGURATIONS_CALLBACK_PROCESSOR_SETTINGS = "/configurations/apiCallBackSettings";
    /**
     * Source of the localized messages for the two BadRequestException cases in delegator: a
     * missing configId and an unknown configId. It is bound to this class and the ADMINISTRATION
     * logging facility, and newMessage takes a message key plus an argument array.
     */
    private static final PGLoggingResources LOG_RES = new PGLoggingResources(
            ConfigurationsResourceHandler.class,ILoggerProvider.LoggingFacility.ADMINISTRATION);
    /**
     * Compile-time constant, so it can serve both as the httpMethod attribute in the PUT
     * annotations and as the value delegator compares its operation argument with.
     * handlePutRequest passes the literal "PUT", which equals this constant.
     */
    private static final String PUT = "PUT";
    /**
     * Same role as PUT for the read side: it fills httpMethod in the GET annotations and selects
     * delegator's read branch. The literal "GET" from handleGetRequest equals this value, so the
     * equals check succeeds.
     */
    private static final String GET = "GET";
    // Keys are lower case, as the configId is lower-cased before the lookup
    private static  Map<String, String> configIdPrivilegeMap = new HashMap<>();
    static{
        // Filled once during class initialization, before any request can reach delegator. Each
        // value is a privilege name that delegator passes to UMCUtil.authorize on PUT. Example:
        // configId "loadBalancer" lower-cases to loadbalancer and yields Manage General
        // Administration. The 36 keys are all distinct, so every put adds a new entry; a repeated
        // key would silently replace the earlier privilege.
        configIdPrivilegeMap.put("loadbalancer", "Manage General Administration");
        configIdPrivilegeMap.put("apicallbacksettings", "Manage General Administration");
		configIdPrivilegeMap.put("extended", "Manage General Administration");
        configIdPrivilegeMap.put("errorprocessing", "Manage General Administration");
        // Destination configurations are grouped under one privilege. Example:
        // "jdbcDestinationConfig" lower-cases to jdbcdestinationconfig and requires Manage
        // Destination Administration before the PUT branch converts and saves anything.
        configIdPrivilegeMap.put("gatewaydestinationconfig", "Manage Destination Administration");
        configIdPrivilegeMap.put("jdbcdestinationconfig", "Manage Destination Administration");
        configIdPrivilegeMap.put("elasticsearchdestinationconfig", "Manage Destination Administration");
        configIdPrivilegeMap.put("analyticsdatastoredestinationconfig", "Manage Destination Administration");
        configIdPrivilegeMap.put("snmpdestinationconfig", "Manage Destination Administration");
        configIdPrivilegeMap.put("emaildestinationconfig", "Manage Destination Administration");
        configIdPrivilegeMap.put("apiportaldestinationconfig", "Manage Destination Administration");
        configIdPrivilegeMap.put("desdestinationconfig", "Manage Destination Administration");
        // misc, dashboard and quiescemode have no path constant in this class. They are still
        // looked up whenever a pipeline's configId lower-cases to one of them and
        // ConfigurationManager returns a configuration for it.
        configIdPrivilegeMap.put("misc", "Manage System Settings");
		configIdPrivilegeMap.put("samlsso", "Manage System Settings");
        configIdPrivilegeMap.put("dashboard", "Manage System Settings");
        configIdPrivilegeMap.put("quiescemode", "Manage System Settings");
        // Security-related ids map to Manage Security Administration. samlissuer, thirdpartyoauth2
        // and assertion are keys without a path constant here, beside customcontenttypes and
        // keystore, which do have one.
        configIdPrivilegeMap.put("customcontenttypes", "Manage Security Administration");
        configIdPrivilegeMap.put("keystore", "Manage Security Administration");
        configIdPrivilegeMap.put("samlissuer", "Manage Security Administration");
        configIdPrivilegeMap.put("thirdpartyoauth2", "Manage Security Administration");
        configIdPrivilegeMap.put("assertion", "Manage Security Administration");
        configIdPrivilegeMap.put("auditlogdestinationconfig", "Manage Destination Administration");
        configIdPrivilegeMap.put("centrasitedestinationcommunicationconfig", "Manage Destination Administration");
        configIdPrivilegeMap.put("centrasitedestinationsnmpconfig", "Manage Destination Administration");
        // centrasitedestinationeventsconfig is the only destination key in this group with no path
        // constant in this class. Its privilege is the same destination privilege as its
        // neighbours.
        configIdPrivilegeMap.put("centrasitedestinationeventsconfig", "Manage Destination Administration");
		// mobileapp is the only key mapped to Manage Threat Protection. A PUT with configId
		// "mobileApp" therefore calls authorize with that privilege.
		configIdPrivilegeMap.put("mobileapp", "Manage Threat Protection");
        configIdPrivilegeMap.put("whitelistingips", "Manage General Administration");
        configIdPrivilegeMap.put("settings", "Manage General Administration");
        configIdPrivilegeMap.put("cache", "Manage General Administration");
        configIdPrivilegeMap.put("logconfig", "Manage System Settings");
        // cloudconfig has no path constant here and shares Manage System Settings with logconfig.
        configIdPrivilegeMap.put("cloudconfig", "Manage System Settings");
        configIdPrivilegeMap.put("ldapconfig", "Manage Security Administration");
        configIdPrivilegeMap.put("passwordrestrictions", "Manage Security Administration");
        configIdPrivilegeMap.put("passwordexpiry", "Manage Security Administration");
        configIdPrivilegeMap.put("accountlocksettings", "Manage Security Administration");
        configIdPrivilegeMap.put("denybyipforfailedauthconfig", "Manage Security Administration");
    }
    
    /**
     * Documentation metadata only: each entry pairs a path constant with the GET response model
     * and the status codes it may return. Nothing in the method body reads these annotations; the
     * response depends only on the configId in the pipeline and on what the CONFIGURATION
     * converter writes for that configuration.
     */
    @Paths({@Path(value = CONFIGURATIONS_LOAD_BALANCER,
                    operations = @ApiOperation(httpMethod = GET,
                                    authorizations = @Authorization(value = "Basic"),
                                    nickname = "getLoadBalancers",
                                    consumes = "application/json",
                                    produces = "application/json",
                                    responses = {@ApiResponse(code = 200, response = LoadBalancer.class),
                                            @ApiResponse(code = 400), @ApiResponse(code = 401)})),
            @Path(value = CONFIGURATIONS_WHITELISTED_IPS,
                    operations = @ApiOperation(httpMethod = GET, authorizations = @Authorization(value = "Basic"),
                                    nickname = "getWhiteListedIPs",
                                    consumes = "application/json",
                                    produces = "application/json",
                                    responses = {@ApiResponse(code = 200, response = WhiteListedIPs.class),
                                            @ApiResponse(code = 401)})),
            
            @Path(value = CONFIGURATIONS_SETTINGS,
                    operations = @ApiOperation(httpMethod = GET, authorizations = @Authorization(value = "Basic"),
                                    nickname = "getSettings", consumes = "application/json",
                                    produces = "application/json",
                                    responses = {@ApiResponse(code = 200, message = "This status code indicates that the list of extended settings and watt "
                                                    		        + "properties are successfully retrieved from API Gateway.", response = ExtendedSettingsOutput.class),
                                            @ApiResponse(code = 400, message = "This status code indicates that the provided configuration id is invalid."),
                                            @ApiResponse(code = 401, message = "This status code indicates that the user did not provide any user "
                                            		        + "credential or the user is not authorized to retrieve these settings.")})),

			@Path(value = CONFIGURATIONS_CALLBACK_PROCESSOR_SETTINGS, 
			operations = @ApiOperation(httpMethod = GET, authorizations = @Authorization(value = "Basic"), 
				nickname = "getAPICallbackProcessorSettings", consumes = "application/json", 
                produces = "application/json", 
				responses = {@ApiResponse(code = 200, message = "This status code indicates that the API callback " +
				"processor settings is successfully retrieved from API Gateway.",response = CallbackProcessorSettings.class),
				@ApiResponse(code = 400, message = "This status code indicates that the provided configuration id is invalid."),
				@ApiResponse(code = 401, message = "This status code indicates that the user did not provide any user credential or the user is not authorized to retrieve API callback processor settings.")})),
			
            @Path(value = CONFIGURATIONS_SERVICE_FAULT,
                    operations = @ApiOperation(httpMethod = GET, authorizations = @Authorization(value = "Basic"),
                                    nickname = "getErrorProcessingDetails", consumes = "application/json",
                                    produces = "application/json",
                                    responses = {@ApiResponse(code = 200, response = ErrorProcessing.class),
                                            @ApiResponse(code = 400),
                                            @ApiResponse(code = 401)})),
            @Path(value = CONFIGURATIONS_KEYSTORE_TRUSTSTORE,
                    operations = @ApiOperation(httpMethod = GET, authorizations = @Authorization(value = "Basic"),
                                    nickname = "getKeyStoreTrustore", consumes = "application/json",
                                    produces = "application/json",
                                    responses = {@ApiResponse(code = 200, message = "This status code indicates that the default keystore, truststore and alias "
                                                    + "settings are successfully retrieved from API Gateway.", response = KeystoreTruststore.class),
                                            @ApiResponse(code = 400, message = "This status code indicates that the provided configuration id is invalid."),
                                            @ApiResponse(code = 401, message = "This status code indicates that the user did not provide any user "
                                                    + "credential or the user is not authorized to retrieve this configuration settings.")})),
            @Path(value = CONFIGURATIONS_DESTINATIONS_API_GATEWAY,
            operations = @ApiOperation(httpMethod = GET, authorizations = @Authorization(value = "Basic"),
                            nickname = "getGatewayAsDestination", consumes = "application/json",
                            produces = "application/json",
                            responses = {@ApiResponse(code = 200, response = Destination.class),
                                    @ApiResponse(code = 400),
                                    @ApiResponse(code = 401)})),
            @Path(value = CONFIGURATIONS_DESTINATIONS_AUDIT_LOG,
            operations = @ApiOperation(httpMethod = GET, authorizations = @Authorization(value = "Basic"),
                            nickname = "getAuditLogAsDestination", consumes = "application/json",
                            produces = "application/json",
                            responses = {@ApiResponse(code = 200, response = AuditLogDestination.class),
                                    @ApiResponse(code = 400),
                                    @ApiResponse(code = 401)})),
            
            @Path(value = CONFIGURATIONS_DESTINATIONS_CS_COMMUNICATION,
            operations = @ApiOperation(httpMethod = GET, authorizations = @Authorization(value = "Basic"),
                            nickname = "getCentraSiteCommunicationAsDestination", consumes = "application/json",
                            produces = "application/json",
                            responses = {@ApiResponse(code = 200, response = CSCommunicationDestination.class),
                                    @ApiResponse(code = 400),
                                    @ApiResponse(code = 401)})),
            @Path(value = CONFIGURATIONS_DESTINATIONS_CS_SNMP,
            operations = @ApiOperation(httpMethod = GET, authorizations = @Authorization(value = "Basic"),
                            nickname = "getCentraSiteSNMPAsDestination", consumes = "application/json",
                            produces = "application/json",
                            responses = {@ApiResponse(code = 200, response = CSSNMPDestination.class),
                                    @ApiResponse(code = 400),
                                    @ApiResponse(code = 401)})),

			@Path(value = CONFIGURATIONS_DESTINATIONS_DATABASE,
            operations = @ApiOperation(httpMethod = GET, authorizations = @Authorization(value = "Basic"),
                            nickname = "getDatabaseAsDestination", consumes = "application/json",
                            produces = "application/json",
                            responses = {@ApiResponse(code = 200, response = Destination.class),
                                    @ApiResponse(code = 400),
                                    @ApiResponse(code = 401)})),
            @Path(value = CONFIGURATIONS_DESTINATIONS_DES,
            operations = @ApiOperation(httpMethod = GET, authorizations = @Authorization(value = "Basic"),
                            nickname = "getDigitalEventsAsDestination", consumes = "application/json",
                            produces = "application/json",
                            responses = {@ApiResponse(code = 200, response = Destination.class),
                                    @ApiResponse(code = 400),
                                    @ApiResponse(code = 401)})),
            @Path(value = CONFIGURATIONS_DESTINATIONS_ELASTICSEARCH,
            operations = @ApiOperation(httpMethod = GET, authorizations = @Authorization(value = "Basic"),
                            nickname = "getElasticsearchAsDestination", consumes = "application/json",
                            produces = "application/json",
                            responses = {@ApiResponse(code = 200, response = ElasticsearchDestination.class),
                                    @ApiResponse(code = 400),
                                    @ApiResponse(code = 401)})),
            @Path(value = CONFIGURATIONS_DESTINATIONS_ANALYTICS_DS,
            operations = @ApiOperation(httpMethod = GET, authorizations = @Authorization(value = "Basic"),
                            nickname = "getAnalyticsDataStoreAsDestination", consumes = "application/json",
                            produces = "application/json",
                            responses = {@ApiResponse(code = 200, response = AnalyticsDataStoreDestination.class),
                                    @ApiResponse(code = 400),
                                    @ApiResponse(code = 401)})),
            @Path(value = CONFIGURATIONS_DESTINATIONS_SNMP,
            operations = @ApiOperation(httpMethod = GET, authorizations = @Authorization(value = "Basic"),
                            nickname = "getSNMPAsDestination", consumes = "application/json",
                            produces = "application/json",
                            responses = {@ApiResponse(code = 200, response = SNMPDestination.class),
                                    @ApiResponse(code = 400),
                                    @ApiResponse(code = 401)})),
            @Path(value = CONFIGURATIONS_DESTINATIONS_EMAIL,
            operations = @ApiOperation(httpMethod = GET, authorizations = @Authorization(value = "Basic"),
                            nickname = "getEmailAsDestination", consumes = "application/json",
                            produces = "application/json",
                            responses = {@ApiResponse(code = 200, response = EmailDestination.class),
                                    @ApiResponse(code = 400),
                                    @ApiResponse(code = 401)})),
            @Path(value = CONFIGURATIONS_DESTINATIONS_API_PORTAL, 
			operations = @ApiOperation(httpMethod = GET, authorizations = @Authorization(value = "Basic"), 
				nickname = "getAPIPortalAsDestination", consumes = "application/json", 
				produces = "application/json", 
				responses = {@ApiResponse(code = 200, message = "This status code indicates that the API Portal "
												+ "destination configuration settings are successfully retrieved from API Gateway.", 
						response = Destination.class),
				@ApiResponse(code = 400, message = "This status code indicates that the provided configuration id is invalid."),
				@ApiResponse(code = 401, message = "This status code indicates that the user did not provide any user credential or the user is not authorized to retrieve configuration settings.")})),
            @Path(value = CONFIGURATIONS_CACHE,
			operations = @ApiOperation(httpMethod = GET, authorizations = @Authorization(value = "Basic"),
				nickname = "getCacheConfig", consumes = "application/json", produces = "application/json",
				responses = {@ApiResponse(code = 200, message = "This status code indicates that the cache configurations are successfully retrieved", 
					response = GatewayCacheConfig.class),
				@ApiResponse(code = 400, message = "This status code indicates that the user generated an invalid request"),
				@ApiResponse(code = 401, message = "This status code indicates that the user passed invalid credentials")})),
			@Path(value = CONFIGURATIONS_CUSTOM_CONTENT_TYPES,
					operations = @ApiOperation(httpMethod = GET, authorizations = @Authorization(value = "Basic"),
							nickname = "getCustomContentTypes", consumes = "application/json",
							produces = "application/json",
							responses = {	@ApiResponse(code = 200, message = "This status code indicates that the custom content type configuration settings are successfully retrieved from API Gateway.", response = CustomContentType.class),
							@ApiResponse(code = 401, message = "This status code indicates that the user did not provide any user credential or the user is not authorized to retrieve configuration settings.")})),
			@Path(value = CONFIGURATIONS_LDAPCONFIG,
					operations = @ApiOperation(httpMethod = GET, authorizations = @Authorization(value = "Basic"),
							nickname = "getLdapConfig",value="Retrieves the LDAP configuration settings configured in the API Gateway",
							consumes = "application/json",
							produces = "application/json",
							responses = {
									@ApiResponse(code = 200,response = InputLdapConfiguration.class),
									@ApiResponse(code = 401, message = "This status code indicates that the user did not provide any user credential or the user is not authorized to retrieve this configuration settings.")})),
            @Path(value = CONFIGURATIONS_PASSWORD_RESTRICTIONS, 
					operations = @ApiOperation(	httpMethod = GET,
							authorizations = @Authorization(value = "Basic"),
							nickname = "getPasswordRestrictions",
							value = "Retrieves the password restrictions settings configured in API Gateway",
							consumes = "application/json",
							produces = "application/json",
							responses = {@ApiResponse(code = 200, response = PasswordRestrictions.class),
							@ApiResponse(code = 401, message = "This status code indicates that the user did not provide any user credential or the user is not authorized to retrieve this configuration settings.")})),
			@Path(value = CONFIGURATIONS_PASSWORD_EXPIRY_SETTINGS, 
					operations = @ApiOperation(	httpMethod = GET,
							authorizations = @Authorization(value = "Basic"),
							nickname = "getPasswordExpirySettings",
							value = "Retrieves the password expiry settings configured in API Gateway",
							consumes = "application/json",
							produces = "application/json",
							responses = {@ApiResponse(code = 200, response = PasswordExpirySettings.class),
							@ApiResponse(code = 401, message = "This status code indicates that the user did not provide any user credential or the user is not authorized to retrieve this configuration settings.")})),
						@Path(value = CONFIGURATIONS_DENY_BY_IP_FOR_FAILED_AUTH, 
					operations = @ApiOperation(	httpMethod = GET,
							authorizations = @Authorization(value = "Basic"),
							nickname = "getDenyByIPForFailedAuthConfig",
							value = "Retrieves the configuration of gloabal IP access setting for authentication based restrictions in API Gateway",
							consumes = "application/json",
							produces = "application/json",
							responses = {@ApiResponse(code = 200, response = DenyByIPForFailedAuthConfig.class),
							@ApiResponse(code = 401, message = "This status code indicates that the user did not provide any user credential or the user is not authorized to retrieve this configuration settings.")})),	
			@Path(value = CONFIGURATIONS_SSO_CONFIG, 
					operations = @ApiOperation(	httpMethod = GET,
							authorizations = @Authorization(value = "Basic"),
							nickname = "getSSOConfiguration",
							value = "Retrieves the SSO configuration in API Gateway",
							consumes = "application/json",
							produces = "application/json",
							responses = {@ApiResponse(code = 200, response = SSOConfiguration.class),
							@ApiResponse(code = 401, message = "This status code indicates that the user did not provide any user credential or the user is not authorized to retrieve this configuration settings.")})),
			@Path(value = CONFIGURATIONS_ACCOUNT_LOCK_SETTINGS, 
					operations = @ApiOperation(	httpMethod = GET,
							authorizations = @Authorization(value = "Basic"),
							nickname = "getAccountLockSettings",
							value = "Retrieves the account lock settings configured in API Gateway",
							consumes = "application/json",
							produces = "application/json",
							responses = {@ApiResponse(code = 200, response = AccountLockSettings.class),
							@ApiResponse(code = 401, message = "This status code indicates that the user did not provide any user credential or the user is not authorized to retrieve this configuration settings.")}))							
    })
    @Override
    public void handleGetRequest(IData pipeline) throws Exception {
        // The read branch in delegator does no privilege lookup. It validates configId, clears the
        // pipeline and writes the stored configuration back through the converter.
        delegator(pipeline, "GET");
    }

    @Override
    public void handlePostRequest(IData pipeline) throws Exception {
    }

    /**
     * Each PUT entry names the body parameter and its model type, documenting the payload the
     * converter is expected to find in the pipeline. The documented 200 response corresponds to
     * the configuration that delegator re-reads from ConfigurationManager after saving.
     */
    @Paths({
            @Path(value = CONFIGURATIONS_LOAD_BALANCER, operations = @ApiOperation(httpMethod = PUT,
                    authorizations = @Authorization(value = "Basic"), nickname = "saveLoadBalancers",
                    consumes = "application/json", produces = "application/json",
                    responses = {@ApiResponse(code = 200, response = LoadBalancer.class), @ApiResponse(code = 401),
                            @ApiResponse(code = 400)},
                    params = @com.zallador.apigateway.is.rest.swagger.annotations.Parameter(name = "loadBalancer",
                            required = true, paramType = "body",
                            dataType = "com.zallador.apigateway.api.model.swaggerDoc.LoadBalancer"))),
            @Path(value = CONFIGURATIONS_WHITELISTED_IPS, operations = @ApiOperation(httpMethod = PUT,
                    authorizations = @Authorization(value = "Basic"), nickname = "saveWhitelistedIPs",
                    consumes = "application/json", produces = "application/json",
                    responses = {@ApiResponse(code = 200, response = WhiteListedIPs.class),
                            @ApiResponse(code = 401), @ApiResponse(code = 400)},
                    params = @com.zallador.apigateway.is.rest.swagger.annotations.Parameter(name = "whitelistedIPs",
                            required = true, paramType = "body",
                            dataType = "com.zallador.apigateway.api.model.swaggerDoc.WhiteListedIPs"))),
            
           
			@Path(value = CONFIGURATIONS_CALLBACK_PROCESSOR_SETTINGS, operations = @ApiOperation(
				httpMethod = PUT, authorizations = @Authorization(value = "Basic"), 
				nickname = "saveAPICallbackProcessorSettings", consumes = "application/json", 
				produces = "application/json",
				params = @com.zallador.apigateway.is.rest.swagger.annotations.Parameter(name = "apiCallBackSettings",
					required = true, paramType = "body",
						dataType = "com.zallador.apigateway.api.model.swaggerDoc.CallbackProcessorSettings"),
            responses = {@ApiResponse(code = 200, message = "Returns the saved API callback processor settings configuration", 
				response = CallbackProcessorSettings.class),
                    @ApiResponse(code = 401, message = "This status code indicates that the user did not provide any user credential or the user is not authorized to update api callback processor settings."),
                    @ApiResponse(code = 400, message = "This status code indicates that the user sends an empty or invalid JSON payload.")})),
			
            @Path(value = CONFIGURATIONS_SETTINGS, operations = @ApiOperation(httpMethod = PUT,
                    authorizations = @Authorization(value = "Basic"), nickname = "saveSettings",
                    consumes = "application/json", produces = "application/json",
                    params = { @com.zallador.apigateway.is.rest.swagger.annotations.Parameter(name = "extended",
                                required = true, paramType = "body",
                                dataType = "com.zallador.apigateway.api.model.swaggerDoc.ExtendedSettingsInput") },
                    responses = {@ApiResponse(code = 200, message = "Returns the saved extended settings and watt properties configuration", response = ExtendedSettingsOutput.class),
                            @ApiResponse(code = 401, message = "This status code indicates that the user did not provide any user "
                            		    	+ "credential or the user is not authorized to update these settings."),
                            @ApiResponse(code = 400, message = "This status code indicates that the user sends an empty or invalid JSON payload.")})),
            @Path(value = CONFIGURATIONS_SERVICE_FAULT,
                    operations = @ApiOperation(httpMethod = PUT, authorizations = @Authorization(value = "Basic"),
                            nickname = "saveErrorProcessingDetails", consumes = "application/json",
                            produces = "application/json",
                            responses = {@ApiResponse(code = 200, response = ErrorProcessing.class),
                                    @ApiResponse(code = 401), @ApiResponse(code = 400)},
                            params = @com.zallador.apigateway.is.rest.swagger.annotations.Parameter(
                                    name = "errorProcessing", required = true, paramType = "body",
                                    dataType = "com.zallador.apigateway.api.model.swaggerDoc.ErrorProcessing"))),
            
            @Path(value = CONFIGURATIONS_KEYSTORE_TRUSTSTORE,
            operations = @ApiOperation(httpMethod = PUT, authorizations = @Authorization(value = "Basic"),
                    nickname = "saveKeystoreTruststore", consumes = "application/json",
                    produces = "application/json",
                    params = {
                            @com.zallador.apigateway.is.rest.swagger.annotations.Parameter(name = "keystore", 
                             required = true, paramType = "body",
                        dataType = "com.zallador.apigateway.api.model.swaggerDoc.KeystoreTruststore") },
                    responses = {@ApiResponse(code = 200, message = "Returns the saved default keystore, truststore and alias "
                    		+ "settings configuration", response = KeystoreTruststore.class),
                            @ApiResponse(code = 401, message = "This status code indicates that the user did not provide any user credential "
                            		    + "or the user is not authorized to update the default keystore, truststore and alias settings."),
                            @ApiResponse(code = 400, message = "This status code indicates that the user sends an empty or invalid JSON payload.")})),
            @Path(value = CONFIGURATIONS_DESTINATIONS_API_GATEWAY,
            operations = @ApiOperation(httpMethod = PUT, authorizations = @Authorization(value = "Basic"),
                    nickname = "saveGatewayAsDestination", consumes = "application/json",
                    produces = "application/json",
                    responses = {@ApiResponse(code = 200, response = Destination.class),@ApiResponse(code = 405),
                            @ApiResponse(code = 401), @ApiResponse(code = 400)},
                    params = @com.zallador.apigateway.is.rest.swagger.annotations.Parameter(
                            name = "gatewayDestinationConfig", required = true, paramType = "body",
                            dataType = "com.zallador.apigateway.api.model.swaggerDoc.Destination"))),
            @Path(value = CONFIGURATIONS_DESTINATIONS_AUDIT_LOG,
            operations = @ApiOperation(httpMethod = PUT, authorizations = @Authorization(value = "Basic"),
                    nickname = "saveAuditLogAsDestination", consumes = "application/json",
                    produces = "application/json",
                    responses = {@ApiResponse(code = 200, response = AuditLogDestination.class),@ApiResponse(code = 401),@ApiResponse(code = 405),
                            @ApiResponse(code = 400)},
                    params = @com.zallador.apigateway.is.rest.swagger.annotations.Parameter(
                            name = "auditlogDestinationConfig", required = true, paramType = "body",
                            dataType = "com.zallador.apigateway.api.model.swaggerDoc.AuditLogDestination"))),

            @Path(value = CONFIGURATIONS_DESTINATIONS_CS_COMMUNICATION,
            operations = @ApiOperation(httpMethod = PUT, authorizations = @Authorization(value = "Basic"),
                    nickname = "saveCentraSiteCommunicationAsDestination", consumes = "application/json",
                    produces = "application/json",
                    responses = {@ApiResponse(code = 200, response = CSCommunicationDestination.class),@ApiResponse(code = 401),@ApiResponse(code = 405),
                            @ApiResponse(code = 400)},
                    params = @com.zallador.apigateway.is.rest.swagger.annotations.Parameter(
                            name = "centraSiteCommunicationDestinationConfig", required = true, paramType = "body",
                            dataType = "com.zallador.apigateway.api.model.swaggerDoc.CSCommunicationDestination"))),
            @Path(value = CONFIGURATIONS_DESTINATIONS_CS_SNMP,
            operations = @ApiOperation(httpMethod = PUT, authorizations = @Authorization(value = "Basic"),
                    nickname = "saveCentraSiteSNMPAsDestination", consumes = "application/json",
                    produces = "application/json",
                    responses = {@ApiResponse(code = 200, response = CSSNMPDestination.class),@ApiResponse(code = 401),@ApiResponse(code = 405),
                            @ApiResponse(code = 400)},
                    params = @com.zallador.apigateway.is.rest.swagger.annotations.Parameter(
                            name = "centraSiteSNMPDestinationConfig", required = true, paramType = "body",
                            dataType = "com.zallador.apigateway.api.model.swaggerDoc.CSSNMPDestination"))),

            @Path(value = CONFIGURATIONS_DESTINATIONS_DATABASE,
            operations = @ApiOperation(httpMethod = PUT, authorizations = @Authorization(value = "Basic"),
                    nickname = "saveDatabaseAsDestination", consumes = "application/json",
                    produces = "application/json",
                    responses = {@ApiResponse(code = 200, response = Destination.class),@ApiResponse(code = 401),@ApiResponse(code = 405),
                            @ApiResponse(code = 400)},
                    params = @com.zallador.apigateway.is.rest.swagger.annotations.Parameter(
                            name = "jdbcDestinationConfig", required = true, paramType = "body",
                            dataType = "com.zallador.apigateway.api.model.swaggerDoc.Destination"))),
            @Path(value = CONFIGURATIONS_DESTINATIONS_DES,
            operations = @ApiOperation(httpMethod = PUT, authorizations = @Authorization(value = "Basic"),
                    nickname = "saveDigitalEventsAsDestination", consumes = "application/json",
                    produces = "application/json",
                    responses = {@ApiResponse(code = 200, response = Destination.class),@ApiResponse(code = 401),@ApiResponse(code = 405),
                            @ApiResponse(code = 400)},
                    params = @com.zallador.apigateway.is.rest.swagger.annotations.Parameter(name = "desDestinationConfig",
                            required = true, paramType = "body",
                            dataType = "com.zallador.apigateway.api.model.swaggerDoc.Destination"))),
            @Path(value = CONFIGURATIONS_DESTINATIONS_ELASTICSEARCH,
            operations = @ApiOperation(httpMethod = PUT, authorizations = @Authorization(value = "Basic"),
                    nickname = "saveElasticsearchAsDestination", consumes = "application/json",
                    produces = "application/json",
                    responses = {@ApiResponse(code = 200, response = ElasticsearchDestination.class),@ApiResponse(code = 401),@ApiResponse(code = 405),
                            @ApiResponse(code = 400)},
                    params = @com.zallador.apigateway.is.rest.swagger.annotations.Parameter(
                            name = "elasticsearchDestinationConfig", required = true, paramType = "body",
                            dataType = "com.zallador.apigateway.api.model.swaggerDoc.ElasticsearchDestination"))),
            @Path(value = CONFIGURATIONS_DESTINATIONS_ANALYTICS_DS,
            operations = @ApiOperation(httpMethod = PUT, authorizations = @Authorization(value = "Basic"),
                    nickname = "saveAnalyticsDataStoreAsDestination", consumes = "application/json",
                    produces = "application/json",
                    responses = {@ApiResponse(code = 200, response = AnalyticsDataStoreDestination.class),@ApiResponse(code = 401),@ApiResponse(code = 405),
                            @ApiResponse(code = 400)},
                    params = @com.zallador.apigateway.is.rest.swagger.annotations.Parameter(
                            name = "analyticsDataStoreDestinationConfig", required = true, paramType = "body",
                            dataType = "com.zallador.apigateway.api.model.swaggerDoc.AnalyticsDataStoreDestination"))),
            @Path(value = CONFIGURATIONS_DESTINATIONS_SNMP,
            operations = @ApiOperation(httpMethod = PUT, authorizations = @Authorization(value = "Basic"),
                    nickname = "saveSNMPAsDestination", consumes = "application/json",
                    produces = "application/json",
                    responses = {@ApiResponse(code = 200, response = SNMPDestination.class), @ApiResponse(code = 401),@ApiResponse(code = 405),
                            @ApiResponse(code = 400)},
                    params = @com.zallador.apigateway.is.rest.swagger.annotations.Parameter(name = "snmpDestinationConfig",
                            required = true, paramType = "body",
                            dataType = "com.zallador.apigateway.api.model.swaggerDoc.SNMPDestination"))),
            @Path(value = CONFIGURATIONS_DESTINATIONS_EMAIL,
            operations = @ApiOperation(httpMethod = PUT, authorizations = @Authorization(value = "Basic"),
                    nickname = "saveEmailAsDestination", consumes = "application/json",
                    produces = "application/json",
                    responses = {@ApiResponse(code = 200, response = EmailDestination.class),@ApiResponse(code = 401),@ApiResponse(code = 405),
                            @ApiResponse(code = 400)},
                    params = @com.zallador.apigateway.is.rest.swagger.annotations.Parameter(name = "emailDestinationConfig",
                            required = true, paramType = "body",
                            dataType = "com.zallador.apigateway.api.model.swaggerDoc.EmailDestination"))),
            @Path(value = CONFIGURATIONS_DESTINATIONS_API_PORTAL, 
			operations = @ApiOperation(httpMethod = PUT, authorizations = @Authorization(value = "Basic"), 
				nickname = "saveAPIPortalAsDestination", consumes = "application/json", 
				produces = "application/json",
                params = @com.zallador.apigateway.is.rest.swagger.annotations.Parameter(name = "apiPortalDestinationConfig",
						required = true, paramType = "body",
						dataType = "com.zallador.apigateway.api.model.swaggerDoc.Destination"),
                responses = {@ApiResponse(code = 200, message = "Returns the saved API Portal destination settings configuration", 
						response = Destination.class),
                      		  @ApiResponse(code = 401, message = "This status code indicates that the user did not provide any user "
                      		    	+ "credential or the user is not authorized to update the API Portal destination settings."),
						@ApiResponse(code = 400, 
							message = "This status code indicates that the user sends an empty or invalid JSON payload.")})),
							@Path(value = CONFIGURATIONS_CACHE, 
							operations = @ApiOperation(httpMethod = PUT, authorizations = @Authorization(value = "Basic"), 
							nickname = "updateCacheConfig", consumes = "application/json", 
							produces = "application/json", 
							responses = {@ApiResponse(code = 200, message = "This status code indicates that the cache configurations are updated successfully.", 
							response = GatewayCacheConfig.class),
							@ApiResponse(code = 400, message = "This status code indicates that the cache configuratoins payload is incorrect."),
							@ApiResponse(code = 401, message = "This status code indicates that the user did not provide the correct credentials to update the cache configuration")})),
							@Path(value = CONFIGURATIONS_CUSTOM_CONTENT_TYPES,operations = @ApiOperation(httpMethod = PUT, authorizations = @Authorization(value = "Basic"),
							nickname = "saveCustomContentTypes", consumes = "application/json",
							produces = "application/json",
							params = @com.zallador.apigateway.is.rest.swagger.annotations.Parameter(name = "customContentTypes",
							required = true, paramType = "body",
							dataType = "com.zallador.apigateway.api.model.swaggerDoc.CustomContentType"),
							responses = {@ApiResponse(code = 200, message = "This status code indicates that the custom content type configuration settings are successfully retrieved from API Gateway." ,response = CustomContentType.class),
							@ApiResponse(code = 400, message = "This status code indicates that the user did not provide proper values for the base content type. The only allowed values are application/xml,application/json,text/xml"),
							@ApiResponse(code = 401, message = "This status code indicates that the user did not provide any user credential or the user is not authorized to retrieve configuration settings.")})),

							@Path(value = CONFIGURATIONS_LOG_CONFIG,
							operations = @ApiOperation(	httpMethod = GET,
							authorizations = @Authorization(value = "Basic"),
							nickname = "getLogConfig",
							consumes = "application/json",
							produces = "application/json",
							responses = {
							@ApiResponse(code = 200,response = LogConfiguration.class),
							@ApiResponse(code = 401)})),
							@Path(value = CONFIGURATIONS_LOG_CONFIG,
							operations = @ApiOperation(
							httpMethod = PUT,
							authorizations = @Authorization(value = "Basic"),
							nickname = "saveLogConfig",
							consumes = "application/json",
							produces = "application/json",
							responses = {@ApiResponse(code = 200, response = LogConfiguration.class), @ApiResponse(code = 401)})),
							@Path(value = CONFIGURATIONS_LDAPCONFIG, 
									operations = @ApiOperation(	httpMethod = PUT,
											authorizations = @Authorization(value = "Basic"),
														nickname = "saveLdapConfig",
														consumes = "application/json",
														produces = "application/json",
														responses = {@ApiResponse(code = 200, response = InputLdapConfiguration.class),
														@ApiResponse(code = 401, message = "This status code indicates that the user did not provide any user credential or the user is not authorized to modify this configuration settings.")},
														params = @com.zallador.apigateway.is.rest.swagger.annotations.Parameter(
																		name = "ldapConfig", required = true, 
																		paramType = "body",
																		dataType = "com.zallador.apigateway.api.model.swaggerDoc.InputLdapConfiguration"))),
									@Path(value = CONFIGURATIONS_PASSWORD_RESTRICTIONS, 
									operations = @ApiOperation(	httpMethod = PUT,
											authorizations = @Authorization(value = "Basic"),
														nickname = "savePasswordRestrictions",
														consumes = "application/json",
														produces = "application/json",
														responses = {@ApiResponse(code = 200, response = PasswordRestrictions.class),
														@ApiResponse(code = 401, message = "This status code indicates that the user did not provide any user credential or the user is not authorized to modify this configuration settings.")},
														params = @com.zallador.apigateway.is.rest.swagger.annotations.Parameter(
																		name = "passwordRestrictions", required = true, 
																		paramType = "body",dataType = "com.zallador.apigateway.api.model.swaggerDoc.PasswordRestrictions"))),
							@Path(value = CONFIGURATIONS_PASSWORD_EXPIRY_SETTINGS, 
									operations = @ApiOperation(	httpMethod = PUT,
											authorizations = @Authorization(value = "Basic"),
														nickname = "savePasswordExpirySettings",
														consumes = "application/json",
														produces = "application/json",
														responses = {@ApiResponse(code = 200, response = PasswordExpirySettings.class),
														@ApiResponse(code = 401, message = "This status code indicates that the user did not provide any user credential or the user is not authorized to modify this configuration settings.")},
														params = @com.zallador.apigateway.is.rest.swagger.annotations.Parameter(
																		name = "passwordExpirySettings", required = true, 
																		paramType = "body",dataType = "com.zallador.apigateway.api.model.swaggerDoc.PasswordExpirySettings"))),
							@Path(value = CONFIGURATIONS_DENY_BY_IP_FOR_FAILED_AUTH, 
									operations = @ApiOperation(	httpMethod = PUT,
											authorizations = @Authorization(value = "Basic"),
														nickname = "saveDenyByIPForFailedAuthConfig",
														consumes = "application/json",
														produces = "application/json",
														responses = {@ApiResponse(code = 200, response = DenyByIPForFailedAuthConfig.class),
														@ApiResponse(code = 401, message = "This status code indicates that the user did not provide any user credential or the user is not authorized to modify this configuration settings.")},
														params = @com.zallador.apigateway.is.rest.swagger.annotations.Parameter(
																		name = "denyByIPForFailedAuthConfig", required = true, 
																		paramType = "body",dataType = "com.zallador.apigateway.api.model.swaggerDoc.DenyByIPForFailedAuthConfig"))),
							@Path(value = CONFIGURATIONS_SSO_CONFIG, 
									operations = @ApiOperation(	httpMethod = PUT,
											authorizations = @Authorization(value = "Basic"),
														nickname = "saveSSOConfig",
														consumes = "application/json",
														produces = "application/json",
														responses = {@ApiResponse(code = 200, response = SSOConfiguration.class),
														@ApiResponse(code = 401, message = "This status code indicates that the user did not provide any user credential or the user is not authorized to modify this configuration settings.")},
														params = @com.zallador.apigateway.is.rest.swagger.annotations.Parameter(
																		name = "SSOConfiguration", required = true, 
																		paramType = "body",dataType = "com.zallador.apigateway.api.model.sso.SSOConfiguration"))),	
									@Path(value = CONFIGURATIONS_ACCOUNT_LOCK_SETTINGS, 
									operations = @ApiOperation(	httpMethod = PUT,
											authorizations = @Authorization(value = "Basic"),
														nickname = "saveAccountLockSettings",
														consumes = "application/json",
														produces = "application/json",
														responses = {@ApiResponse(code = 200, response = AccountLockSettings.class),
														@ApiResponse(code = 401, message = "This status code indicates that the user did not provide any user credential or the user is not authorized to modify this configuration settings.")},
														params = @com.zallador.apigateway.is.rest.swagger.annotations.Parameter(
																		name = "accountLockSettings", required = true, 
																		paramType = "body",dataType = "com.zallador.apigateway.api.model.swaggerDoc.AccountLockSettings")))	
							})	
    @Override
    public void handlePutRequest(IData pipeline) throws Exception {
        // Selects delegator's write branch, which validates configId, authorizes it against
        // configIdPrivilegeMap, then converts, saves, clears the pipeline and returns the re-read
        // configuration.
        delegator(pipeline, "PUT");
    }

    @Override
    public int handleDeleteRequest(IData pipeline) throws Exception {
        return 0;
    }

    /**
     * Invokes the ConfigurationManager to perform the corresponding GET/PUT operation.
     * 
     * @param pipeline the service pipeline holding the configId and, for PUT, the configuration to save
     * @param operation "GET" or "PUT"
     *                 
     * @throws Exception
     */
    public static void delegator(IData pipeline, String operation) throws Exception {

        // Extract the pipeline values using IDataCursor and get the configId
        IDataCursor pipelineCursor = pipeline.getCursor();
        // The outer try exists so the finally block destroys pipelineCursor on every exit. That
        // includes the BadRequestExceptions for a missing or unknown configId and any exception
        // from bean lookup or UMCUtil.authorize, none of which pass through the inner catch
        // blocks.
        try {
        // configId is read once into a local variable. This matters on PUT: clearPipeline empties
        // the pipeline before the saved configuration is re-read, and that re-read relies on this
        // captured value. A missing key gives null, which the empty check below rejects.
        String configId = IDataUtil.getString(pipelineCursor, "configId");
        // Both beans are fetched from BeanConfigUtil on every call, before configId is validated.
        // Because this happens outside the inner try, any exception from the lookup or the cast
        // propagates unwrapped rather than as a BadRequestException.
        ConfigurationManager configMgr = (ConfigurationManager) BeanConfigUtil.getInstance().getBean("configManager");
        // serviceManager is used only to invoke the pub.flow clearPipeline service in both
        // branches.
        ISServiceManager serviceManager = (ISServiceManager) BeanConfigUtil.getInstance().getBean("serviceManager");
        // check if configId is non-empty
        if (StringUtils.isEmpty(configId)) {
            // StringUtils.isEmpty is true for both null (key absent) and "" (empty value), so
            // either case ends here. The message argument is the field name configId itself, not
            // its value. A whitespace-only id such as " " counts as non-empty and goes on to the
            // ConfigurationManager lookup.
            LocalizedMessage msg = LOG_RES.newMessage("0005.0004", new Object[] {"configId"});
            throw new BadRequestException(msg.getMessage());
        }
        // Retrieve the configuration object with the given configId
        Configuration config = configMgr.getConfiguration(configId);
        // check if configId is a valid id
        if (config == null) {
            // A null result from getConfiguration is the only test of whether configId names a
            // known configuration, and the rejected id becomes the message argument. This check
            // runs before authorization, so a PUT with an unknown id fails here with
            // BadRequestException whatever privileges the caller holds.
            LocalizedMessage msg = LOG_RES.newMessage("0005.0005", new Object[] {configId});
            throw new BadRequestException(msg.getMessage());
        }
        // Authorization is requested only on PUT; a GET passes through delegator without any
        // UMCUtil call. The call sits outside the inner try, so whatever UMCUtil.authorize throws
        // reaches the caller as thrown instead of being converted into a BadRequestException.
        if (PUT.equals(operation)) {
            // Lower-casing lets any spelling of the same id find one entry. "LoadBalancer",
            // "loadBalancer" and "LOADBALANCER" all read key loadbalancer. toLowerCase() without
            // an argument applies the JVM default locale's case rules.
            String privilege = configIdPrivilegeMap.get(configId.toLowerCase());
            // An id with no map entry gives null here, and this method then makes no authorize
            // call for it. ConfigurationManager has already accepted the id at this point, so the
            // request continues to conversion and save.
            if (privilege != null) {
                // The resource "configurations" and MethodType.PUT are fixed; only the privilege
                // varies with configId. Example: configId "ldapConfig" becomes ldapconfig, which
                // maps to Manage Security Administration. The call is then authorize("Manage
                // Security Administration", PUT, "configurations").
                UMCUtil.authorize(privilege, com.zallador.pg.security.MethodType.PUT, "configurations");
            }
        }
        // The inner try covers converter lookup, conversion, save, pipeline clearing and output
        // writing. ResourceConflictException leaves with its own type; every other exception from
        // this block is reported to the caller as a BadRequestException.
        try {
            // Get the relevant converter instance that can convert the input to the configuration object
            Converter converter = getConverter();
            // The converter is fetched for both branches, although GET uses only convertToIData.
            // On PUT the Configuration loaded above is replaced by the converted input; that
            // lookup served only to validate configId. The order matters: convertToObject reads
            // through pipelineCursor before clearPipeline runs, and reversing the two would leave
            // the converter reading an emptied pipeline.
            if (PUT.equals(operation)) {
                // convert the input to the configuration object
                config = (Configuration) converter.convertToObject(pipelineCursor);
                // Construct the new configuration object to be saved
                Configuration saveConfig = new Configuration.Builder(config)
                        .withUserName(InvokeState.getCurrentUser().getName())
                                .build();
                // save the configuration
                configMgr.save(saveConfig);
                // Clear the old pipeline values before populating the output pipeline with the latest data
                serviceManager.doInvoke("pub.flow", "clearPipeline", pipeline);
                // Retrieve the saved configuration details
                config = configMgr.getConfiguration(configId);
                // Convert back the configuration object to IData to pass back as output to GW
                IDataCursor outputCursor = pipeline.getCursor();
                // The output is whatever getConfiguration returns for the captured configId after
                // save, not the object just saved. The builder added the current user's name
                // before saving, so that name is part of what was stored. The same converter that
                // parsed the input writes the result into the cleared pipeline.
                converter.convertToIData(config, outputCursor);
                // A fresh cursor is opened on the cleared pipeline just for output and destroyed
                // after writing. pipelineCursor stays open until the outer finally.
                outputCursor.destroy();
            }
            // This is a separate if, not an else. An operation that is neither "GET" nor "PUT"
            // runs neither branch, so the pipeline is returned as received and no exception is
            // raised.
            if (GET.equals(operation)) {
                // Clear the old pipeline values
                serviceManager.doInvoke("pub.flow", "clearPipeline", pipeline);
                // Convert back the configuration object to IData to pass back as output to GW
                IDataCursor outputCursor = pipeline.getCursor();
                // GET writes the Configuration already fetched during validation, so only one
                // ConfigurationManager read happens. clearPipeline runs first, so the request
                // inputs, configId included, are removed before the converted fields are added.
                converter.convertToIData(config, outputCursor);
                // Releases the output cursor once the configuration has been written; the pipeline
                // keeps the values put through it.
                outputCursor.destroy();
            }
        } catch (ResourceConflictException e) {
            // Rethrown unchanged because the general catch below would otherwise wrap it, and
            // callers would see a BadRequestException instead of a conflict. The order of the two
            // catch clauses matters for this reason.
            throw e;
        } catch(Exception e) {
            // Converter, save, clearPipeline and re-read failures all end here as
            // BadRequestException with the original exception as cause. If the original carries no
            // message, the new exception's message is null.
            throw new BadRequestException(e.getMessage(), e);
        }
        } finally {
            // Runs on every exit, success or exception, so the cursor opened at the start of
            // delegator is released exactly once. The output cursors in the branches are destroyed
            // separately.
            pipelineCursor.destroy();
        }
    }

    /**
     * Looks up the converterFactory bean on each call and asks it for the converter registered
     * under ResourceType.CONFIGURATION. delegator calls this once per request, so one converter
     * instance serves both convertToObject and convertToIData within a PUT.
     */
    private static Converter getConverter() {
        ConverterFactory convFactory = (ConverterFactory) BeanConfigUtil.getInstance().getBean("converterFactory");
        // The resource type is fixed, so every configId, from loadBalancer to samlsso, goes
        // through the same converter. Nothing in this class chooses a converter by configuration
        // id.
        return convFactory.getConverter(ResourceType.CONFIGURATION);
    }

}
