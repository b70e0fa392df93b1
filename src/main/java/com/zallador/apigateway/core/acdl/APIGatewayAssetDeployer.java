/*
 * Imports API Gateway assets from a deployment archive and reverts some of them. deploy reads the
 * asset type and calls one import routine for it. Most routines parse the asset's JSON with the
 * shared Jackson mapper and look up an existing entity by id or name. They then create it, update
 * it, or log it as not overwritten, based on the ImportOptions flags. Each outcome goes to the
 * ArchiveLog from those options, and deploy returns that log. undeploy deletes the entity behind
 * each supported asset type through deleteAsset or the user and group managers. User import fills
 * the importer's replaced-user-id map, and later group and access-profile imports read that map.
 * updateAPIApplicationAssociation, updateRegisteredApplicationDetails, activateGlobalPolicy and
 * hotDeploy are separate public steps the caller runs on its own.
 */
package com.zallador.apigateway.core.acdl;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.zallador.apigateway.api.model.APIDocument;
import com.zallador.apigateway.api.model.APIResponse;
import com.zallador.apigateway.api.model.GatewayAPI;
import com.zallador.apigateway.api.model.GatewayEntity;
import com.zallador.apigateway.api.model.InternationalizedString;
import com.zallador.apigateway.api.model.Team;
import com.zallador.apigateway.api.model.administration.KerberosSettings;
import com.zallador.apigateway.api.model.administration.KeyStore;
import com.zallador.apigateway.api.model.administration.OutboundProxySettings;
import com.zallador.apigateway.api.model.administration.PassmanData;
import com.zallador.apigateway.api.model.administration.ProxyBypass;
import com.zallador.apigateway.api.model.administration.TrustStore;
import com.zallador.apigateway.api.model.administration.URLAliasSettings;
import com.zallador.apigateway.api.model.alias.Alias;
import com.zallador.apigateway.api.model.alias.AliasType;
import com.zallador.apigateway.api.model.alias.AuthServerAlias;
import com.zallador.apigateway.api.model.application.Application;
import com.zallador.apigateway.api.model.application.RegisteredApplication;
import com.zallador.apigateway.api.model.configuration.Configuration;
import com.zallador.apigateway.api.model.jms.JMSConnectionAlias;
import com.zallador.apigateway.api.model.jms.JMSTrigger;
import com.zallador.apigateway.api.model.jms.JNDIProviderAlias;
import com.zallador.apigateway.api.model.jms.WebserviceEndpointAlias;
import com.zallador.apigateway.api.model.oauth2.ScopeData;
import com.zallador.apigateway.api.model.policy.AssertionConfiguration;
import com.zallador.apigateway.api.model.policy.Policy;
import com.zallador.apigateway.api.model.policy.PolicyAction;
import com.zallador.apigateway.api.model.policy.PolicyScope;
import com.zallador.apigateway.api.model.rule.Rule;
import com.zallador.apigateway.api.model.security.strategy.BaseStrategy;
import com.zallador.apigateway.api.model.security.strategy.IStrategyManager;
import com.zallador.apigateway.api.model.solution.GatewayScope;
import com.zallador.apigateway.api.model.team.AccessControlList;
import com.zallador.apigateway.api.model.umc.AccessProfile;
import com.zallador.apigateway.api.model.umc.Group;
import com.zallador.apigateway.api.model.umc.User;
import com.zallador.apigateway.approval.manager.ApprovalManager;
import com.zallador.apigateway.approval.model.ApprovalConfiguration;
import com.zallador.apigateway.archiveimport.acdl.ACDLImporter;
import com.zallador.apigateway.archiveimport.acdl.ArchiveLog;
import com.zallador.apigateway.archiveimport.acdl.AssetImporter;
import com.zallador.apigateway.archiveimport.acdl.IAssetDeployer;
import com.zallador.apigateway.archiveimport.acdl.IAssetImportHandler;
import com.zallador.apigateway.archiveimport.acdl.ImportOptions;
import com.zallador.apigateway.archiveimport.acdl.exception.AssetNotFoundException;
import com.zallador.apigateway.core.api.APIGatewayEngine;
import com.zallador.apigateway.core.api.IAPIOperationsManager;
import com.zallador.apigateway.core.api.apis.BaseGatewayAPI;
import com.zallador.apigateway.core.api.engine.DefaultAPIGatewayEngine;
import com.zallador.apigateway.core.cluster.NotifierType;
import com.zallador.apigateway.core.cluster.NotifyData;
import com.zallador.apigateway.core.importer.ImporterContext;
import com.zallador.apigateway.core.manager.APIDocumentManager;
import com.zallador.apigateway.core.manager.AccessControlListManager;
import com.zallador.apigateway.core.manager.AccessProfileManager;
import com.zallador.apigateway.core.manager.AliasManager;
import com.zallador.apigateway.core.manager.ApplicationManager;
import com.zallador.apigateway.core.manager.AssertionManager;
import com.zallador.apigateway.core.manager.ConfigurationManager;
import com.zallador.apigateway.core.manager.GatewayScopeManager;
import com.zallador.apigateway.core.manager.GroupManager;
import com.zallador.apigateway.core.manager.JMSSettingsManager;
import com.zallador.apigateway.core.manager.JMSTriggerManager;
import com.zallador.apigateway.core.manager.JMSWebserviceEndpointManager;
import com.zallador.apigateway.core.manager.JNDISettingsManager;
import com.zallador.apigateway.core.manager.KerberosSettingsManager;
import com.zallador.apigateway.core.manager.KeyStoreManager;
import com.zallador.apigateway.core.manager.OAuth2Manager;
import com.zallador.apigateway.core.manager.OutboundProxySettingsManager;
import com.zallador.apigateway.core.manager.PackageManager;
import com.zallador.apigateway.core.manager.PassmanManager;
import com.zallador.apigateway.core.manager.PlanManager;
import com.zallador.apigateway.core.manager.PolicyManager;
import com.zallador.apigateway.core.manager.PortManager;
import com.zallador.apigateway.core.manager.ProxyBypassManager;
import com.zallador.apigateway.core.manager.RuleManager;
import com.zallador.apigateway.core.manager.SearchManager;
import com.zallador.apigateway.core.manager.SubscriptionManager;
import com.zallador.apigateway.core.manager.TrustStoreManager;
import com.zallador.apigateway.core.manager.URLAliasesManager;
import com.zallador.apigateway.core.manager.UserManager;
import com.zallador.apigateway.core.password.IPassmanDataManager;
import com.zallador.apigateway.core.search.SearchContext;
import com.zallador.apigateway.core.search.SearchField;
import com.zallador.apigateway.core.search.impl.SearchFactory;
import com.zallador.apigateway.core.security.oauth2.ScopedBaseStrategy;
import com.zallador.apigateway.core.utils.CoreUtils;
import com.zallador.apigateway.core.utils.TeamUtils;
import com.zallador.apigateway.packages.Plan;
import com.zallador.apigateway.packages.Subscriptions;
import com.zallador.apigateway.portalgateway.model.PortalGateway;
import com.zallador.pg.config.ConfigProvider;
import com.zallador.pg.exceptions.BadRequestException;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.logging.PGLogger;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILogger;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.pgmen.events.AuditlogActionType;
import com.zallador.pg.pgmen.events.AuditlogEventStatus;
import com.zallador.pg.pgmen.events.AuditlogObjectType;
import com.zallador.pg.pgmen.events.apiportal.IPortalGatewayManager;
import com.zallador.pg.security.IAuthFilter;
import com.zallador.pg.security.IPasswordManager;
import com.zallador.pg.security.MethodType;
import com.zallador.pg.utils.CollectionUtils;
import com.webmethods.deployer.common.acdl.AcdlAsset;
import com.webmethods.deployer.common.acdl.AcdlAssetDependency;
import com.webmethods.sc.LocalizedMessage;
import com.webmethods.sc.security.passman.PasswordWrapper;
import com.webmethods.sc.security.passman.encryption.EncryptionException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Stateless apart from the Jackson mapper, the handler list and the cached search manager. Every
 * manager is fetched from the bean registry or AssetImportHelper at the time of each call.
 */
public class APIGatewayAssetDeployer implements IAssetDeployer {

	/**
	 * Gives both the logger and the localized message texts used in failure entries, such as the
	 * "not overwritten" text in logAssetNotOverwritten.
	 */
	private static final PGLoggingResources LOG_RES=new PGLoggingResources(APIGatewayAssetDeployer.class, ILoggerProvider.LoggingFacility.ARCHIVE_EXPORT_IMPORT);	
	private static final PGLogger logger = LOG_RES.logger();
	/**
	 * Shared by every import routine that turns an asset's JSON back into a model object. It works
	 * by calling toString() on the JsonNode and reading the result back into the target class.
	 */
	private final ObjectMapper mapper = new ObjectMapper();
	
	/**
	 * Set and returned through setImportHandlers, getImportHandlers and getHandlers. No method
	 * here iterates over it.
	 */
	private List<IAssetImportHandler> importHandlers;

	public List<IAssetImportHandler> getImportHandlers() {
		return importHandlers;
	}

	public void setImportHandlers(List<IAssetImportHandler> importHandlers) {
		this.importHandlers = importHandlers;
	}

	private SearchManager searchManager = null;

	/**
	 * Looks up the bean on the first call and caches it in the field. Later calls return the
	 * cached instance, so the registry is read only until a non-null bean is found.
	 */
	public SearchManager getSearchManager() {
		if (searchManager == null) {
			searchManager = (SearchManager)  BeanConfigUtil.getInstance().getBean("searchManager");
		}
		return searchManager;
	}

	@Override
	public void hotDeploy(GatewayAPI gatewayAPI) {
		logger.debugString(()-> "Hotdeploy asset"+"  "+gatewayAPI.getType()+" - "+gatewayAPI.getId());
		
		APIGatewayEngine engine = DefaultAPIGatewayEngine.getInstance();
		IAPIOperationsManager apiOperationManager = DefaultAPIGatewayEngine.getAPIOperationManager(gatewayAPI.getType());
		ImporterContext context = new ImporterContext();
		BaseGatewayAPI api = engine.getAPI(gatewayAPI.getId());
		// Must be set before activateAPI, so that the operations manager runs the activation in
		// hot-deploy mode.
		context.setHotDeployActive(true);
		try {
			apiOperationManager.activateAPI(api, context);
			APIResponse response = context.getResponse();
			// The response comes from the first activation step, so the order of these two calls
			// cannot be swapped.
			engine.activateAPI(api, true, true, true, response);

		} catch (Exception ex) {
			logger.errorStackTrace(ex.getMessage(), ex);
		}
	}
	
	/**
	 * Finds the asset's JSON by name among the archive objects. Any IOException from parsing it is
	 * rethrown as AssetNotFoundException with the asset attached.
	 */
	public void updateAPIApplicationAssociation(AcdlAsset asset, Collection<String> dependentApplications,
			List<JsonNode> assetObjectList, boolean unregisterExistingApplications) throws Exception {
		JsonNode jsonObject = AssetImportHelper.getAssetAsJsonObjectByName(asset, assetObjectList);
		try {
			updateAPIApplicationAssociation(jsonObject, dependentApplications,unregisterExistingApplications);
		} catch (IOException ex) {
			throw new AssetNotFoundException(ex, asset);
		}
	}
	
	/**
	 * Parses the JSON as a BaseGatewayAPI only to get its id. The registration changes happen only
	 * if the engine already has that API. Example: registered apps [a1, a2], dependent [a2, a3],
	 * unregister flag true: a1 is unregistered, then a2 and a3 are registered if they exist.
	 */
	private void updateAPIApplicationAssociation(JsonNode jsonObject, Collection<String> dependentApplications,
			boolean unregisterExistingApplications) throws IOException {
		ApplicationManager applicationManager = (ApplicationManager) BeanConfigUtil.getInstance()
				.getBean("applicationManager");
		BaseGatewayAPI gatewayAPI = mapper.readValue(jsonObject.toString(), BaseGatewayAPI.class);
		APIGatewayEngine engine = DefaultAPIGatewayEngine.getInstance();
		BaseGatewayAPI existingApi = engine.getAPI(gatewayAPI.getId());
		// An empty dependent list returns before the unregister step. So the flag cannot strip
		// every application from an API.
		if (existingApi == null || dependentApplications.isEmpty()) {
			return;
		}
		if (unregisterExistingApplications) {
			ArrayList<Application> regApplications = applicationManager
					.getRegisteredApplications(gatewayAPI.getId());
			for (Application application : regApplications) {
				String appId = application.getApplicationID();
				// Only applications missing from the archive's dependency list are unregistered.
				// Those listed are kept and registered again below.
				if (!dependentApplications.contains(appId)) {
					applicationManager.unregisterApplications(appId,
							Arrays.asList(new String[] { gatewayAPI.getId() }));
				}
			}

		}

		// Dependent application ids unknown to the gateway are skipped without any log entry.
		for (String applicationId : dependentApplications) {
			if (applicationManager.isApplicationExists(applicationId)) {
				applicationManager.registerApplications(applicationId,
						Arrays.asList(new String[] { gatewayAPI.getId() }));
			}
		}

	}
	
	/**
	 * Finds the asset's JSON through its "applicationId" key, not through the default lookup.
	 * Parse errors become AssetNotFoundException.
	 */
	public void updateRegisteredApplicationDetails(AcdlAsset asset, List<JsonNode> assetObjectList)
			throws AssetNotFoundException {

		JsonNode jsonObject = AssetImportHelper.getAssetAsJsonObjectByName(asset, assetObjectList,
				"applicationId");
		try {
			updateRegisteredApplicationDetails(jsonObject);

		} catch (IOException ex) {
			throw new AssetNotFoundException(ex, asset);
		}
	}
	
	private void updateRegisteredApplicationDetails(JsonNode jsonObject) throws IOException {
		RegisteredApplication registeredApplication = mapper.readValue(jsonObject.toString(),
				RegisteredApplication.class);
		updateRegisteredApplicationDetails(registeredApplication);

	}

	/**
	 * Registers an existing application to the archived API ids, keeping only ids the engine
	 * currently holds. Example: apiIds [x, y] where only x is deployed registers the application
	 * to [x] alone. A null object or a null id list does nothing.
	 */
	private void updateRegisteredApplicationDetails(RegisteredApplication registeredApplication) {
		ApplicationManager applicationManager = (ApplicationManager) BeanConfigUtil.getInstance()
				.getBean("applicationManager");
		if (registeredApplication == null || registeredApplication.getApiIds() == null) {
			return;
		}
		if (applicationManager.isApplicationExists(registeredApplication.getApplicationId())) {
			List<String> apiIds = new ArrayList<>();
			APIGatewayEngine engine = DefaultAPIGatewayEngine.getInstance();
			for (String apiId : registeredApplication.getApiIds()) {
				if (engine.getAPI(apiId) != null) {
					apiIds.add(apiId);
				}
			}
			// Rebuilt with the filtered ids. Only its application id is read afterwards, and the
			// filtered list is passed directly.
			registeredApplication = new RegisteredApplication.Builder().withApiIds(apiIds)
					.withApplicationId(registeredApplication.getApplicationId()).build();
			applicationManager.registerApplications(registeredApplication.getApplicationId(), apiIds);
		} else if("EmptyRegisteredApplication".equals(registeredApplication.getApplicationId())) {
			List<String> apiIds = new ArrayList<>();
			APIGatewayEngine engine = DefaultAPIGatewayEngine.getInstance();
			for (String apiId : registeredApplication.getApiIds()) {
				if (engine.getAPI(apiId) != null) {
					apiIds.add(apiId);
				}
			} 
			
		} 
		
	
	}

	/**
	 * Entry point for one archive asset. The asset's implementation type selects the import
	 * routine. Every routine writes its outcome to the log taken from the options, and that same
	 * log is returned. Not-overwritten and most create or update conflicts become log entries.
	 * Exceptions thrown by a routine are wrapped and rethrown.
	 */
	public ArchiveLog deploy(AcdlAsset asset, List<JsonNode> allObjects, ImportOptions overwriteOptions,ACDLImporter acdlImporter)
			throws Exception {
		ArchiveLog importLog = overwriteOptions.getLog();
		JsonNode jsonObject = AssetImportHelper.getAssetAsJsonObjectByName(asset, allObjects);
		// Matched case-sensitively by the switch below, while undeploy compares types with
		// equalsIgnoreCase.
		String assetType = asset.getImplementation().getType();
		logger.debugString(()-> "Deploy Asset "+asset.getName()+", dependencies: "+asset.getDependencies().stream().map(d->d.getDependency()).collect(Collectors.toList()));
		try {
			switch (assetType) {

				case "API":
					// API assets go to a separate deployer that receives the same options and log.
					// It also gets all objects so it can resolve the API's related objects.
					APIAssetDeployer apiAssetDeploy= new APIAssetDeployer(overwriteOptions,importLog);
					apiAssetDeploy.importApi(asset, jsonObject,allObjects);
					break;
				case "Policy":
					importPolicy(asset, jsonObject, importLog, overwriteOptions);
					break;
				case "PolicyAction":
					importPolicyAction(asset, jsonObject, overwriteOptions, importLog);
					break;
				case "Alias":
					importAlias(asset, jsonObject, overwriteOptions, importLog);
					break;
				case "Application":
					// Only objects with an "applicationID" field are searched again by name. This
					// stops another kind of object with the same name from being taken as the
					// application.
					List<JsonNode> applicationObjects = allObjects.stream().filter(obj->obj.has("applicationID")).collect(Collectors.toList());
					jsonObject = AssetImportHelper.getAssetAsJsonObjectByName(asset, applicationObjects);

					importApplication(asset, jsonObject, overwriteOptions, importLog);
					break;
				case "Plan":
					importPlan(asset, jsonObject, overwriteOptions, importLog);
					break;
				case "Package":
					importPackage(asset, jsonObject, overwriteOptions, importLog);
					break;
				case "Subscription":
					importSubscriptions(asset, jsonObject, overwriteOptions, importLog);
					break;
				case "Assertion":
					importAssertions(asset, jsonObject, overwriteOptions, importLog);
					break;
				case "PortalGateway":
					importPortalGateway(asset, jsonObject, overwriteOptions, importLog);
					break;
				case "AdministratorSetting":
					importAdministratorSettings(asset, jsonObject, overwriteOptions, importLog);
					break;
				case "ScopeData":
					importOAuthScopeData(asset, jsonObject, overwriteOptions, importLog);
					break;
				case "PassmanData":
					importPassmanData(asset, jsonObject, overwriteOptions, importLog);
					break;
				case "File":
					importDocument(asset,jsonObject,overwriteOptions,importLog);
					break;
				case "Strategy":
					importStrategy(asset, jsonObject, overwriteOptions, importLog);
					break;
				case "GatewayScope":
					importGatewayScope(asset, jsonObject, overwriteOptions, importLog);
					break;
				case "User":
					// The importer is passed so that user import can record archive ids it
					// replaced with local ids.
					importGatewayUser(asset, jsonObject, overwriteOptions, importLog,acdlImporter);
					break;
				case "Group":
					// Groups are searched again only among objects carrying "userIds". The
					// importer is passed so member ids can be remapped.
					List<JsonNode> groupObjects = allObjects.stream().filter(obj->obj.has("userIds")).collect(Collectors.toList());
					jsonObject = AssetImportHelper.getAssetAsJsonObjectByName(asset, groupObjects);
					importGatewayGroup(asset, jsonObject, overwriteOptions, importLog,acdlImporter);
					break;
				case "AccessProfile":
					// Access profiles are searched again only among objects carrying "groupIds",
					// for the same name-clash reason as groups.
					List<JsonNode> apObjects = allObjects.stream().filter(obj->obj.has("groupIds")).collect(Collectors.toList());
					jsonObject = AssetImportHelper.getAssetAsJsonObjectByName(asset, apObjects);
					importAccessProfiles(asset, jsonObject, overwriteOptions, importLog,acdlImporter);
					break;
				case "JndiProviderAlias":
					importJNDI(asset, jsonObject, overwriteOptions, importLog);
					break;
				case "JmsConnectionAlias":
					importJMS(asset, jsonObject, overwriteOptions, importLog);
					break;
				case "JmsTrigger":
					importJMSTrigger(asset, jsonObject, overwriteOptions, importLog);
					break;
				case "WebServiceEndpointAlias":
					importWebServiceEndpointAlias(asset, jsonObject, overwriteOptions, importLog);
					break;
				case "Keystore":
					importKeystore(asset, jsonObject, overwriteOptions, importLog);
					break;
				case "Truststore":
					importTruststore(asset, jsonObject, overwriteOptions, importLog);
					break;
				case "KerberosSettings":
					importKerberosSettings(asset, jsonObject, overwriteOptions, importLog);
					break;
				case "ApprovalConfiguration":
					importApprovalConfiguration(asset, jsonObject, overwriteOptions, importLog);
					break;
				case "OutboundProxy":
					importOutboundProxySettings(asset, jsonObject, overwriteOptions, importLog);
					break;
				case "ProxyBypass":
					importProxyBypass(asset, jsonObject, overwriteOptions, importLog);
					break;
				case "AccessControlList":
					importAccessControlList(asset, jsonObject, importLog, overwriteOptions);
					break;
				case "Rule":
					importRule(asset, jsonObject, importLog, overwriteOptions);
					break;
				case "UrlAlias":
					importUrlAliasSettings(asset,jsonObject, overwriteOptions, importLog);
					break;
				// Accepted with no action here. updateRegisteredApplicationDetails is the method
				// in this class that applies these assets.
				case "RegisteredApplication":	
					break;
					

				// An unknown type only logs a warning with the type. The log is still returned
				// without an entry for this asset.
				default:
					LOG_RES.logger().warn("0601.0017",new Object[]{assetType});
			}
			return importLog;

		} catch (Exception ex) {
			logger.debugString(() -> "Deploy Asset failed with: "+ex);
			throw new AssetNotFoundException(ex, asset);
		}
	}

	/**
	 * Reverts one asset by deleting the gateway entity that its archived model names. This works
	 * for PolicyAction, AdministratorSetting, Alias, Assertion, PortalGateway, ScopeData,
	 * Application, PassmanData, User and Group. Any other type, such as API or Policy, only logs
	 * an error saying it was not reverted. A null asset is ignored.
	 */
	public void undeploy(AcdlAsset asset, List<JsonNode> assetLists) {
		if (asset == null) {
			return;
		}
		logger.debugString(()-> "Deleting asset"+"  "+asset.getType()+" - "+asset.getDisplayName());
		
		if ("PolicyAction".equalsIgnoreCase(asset.getImplementation().getType())) {
			PolicyManager policyManager = AssetImportHelper.getPolicyManager();
			PolicyAction policyAction = AssetImportHelper.getAPIGatewayModel(asset, assetLists, PolicyAction.class);
			// deleteAsset checks the entity exists through the getter before calling the remover,
			// and it swallows any delete error.
			deleteAsset(policyAction, policyManager::getPolicyAction, policyManager::deletePolicyAction);
		} else if ("AdministratorSetting".equalsIgnoreCase(asset.getImplementation().getType())) {
			ConfigurationManager configurationManager = AssetImportHelper.getConfigurationManager();
			Configuration configuration = AssetImportHelper.getAPIGatewayModel(asset, assetLists, Configuration.class);
			deleteAsset(configuration, configurationManager::getConfiguration, configurationManager::deleteConfiguration);

		} else if ("Alias".equalsIgnoreCase(asset.getImplementation().getType())) {
			AliasManager aliasManager = AssetImportHelper.getAliasManager();
			Alias alias = AssetImportHelper.getAPIGatewayModel(asset, assetLists, Alias.class);
			deleteAsset(alias, aliasManager::getAlias, aliasManager::deleteAlias);
		} else if ("Assertion".equalsIgnoreCase(asset.getImplementation().getType())) {
			AssertionManager assertionManager = AssetImportHelper.getAssertionManager();
			AssertionConfiguration assertionConfiguration = AssetImportHelper.getAPIGatewayModel(asset, assetLists, AssertionConfiguration.class);
			deleteAsset(assertionConfiguration, assertionManager::getAssertion, assertionManager::deleteAssertion);
		} else if ("PortalGateway".equalsIgnoreCase(asset.getImplementation().getType())) {
			IPortalGatewayManager portalGatewayManager = AssetImportHelper.getPortalGatewayManager();
			PortalGateway portalGateway = AssetImportHelper.getAPIGatewayModel(asset, assetLists, PortalGateway.class);
			deleteAsset(portalGateway, portalGatewayManager::getPortalGateway, portalGatewayManager::deletePortalGateway);
		} else if ("ScopeData".equalsIgnoreCase(asset.getImplementation().getType())) {
			OAuth2Manager oAuth2Manager = AssetImportHelper.getOAuth2Manager();
			ScopeData scopeData = AssetImportHelper.getAPIGatewayModel(asset, assetLists, ScopeData.class);
			deleteAsset(scopeData, oAuth2Manager::getScopeData, oAuth2Manager::deleteScopeData);
		} else if ("Application".equalsIgnoreCase(asset.getImplementation().getType())) {
			Application application = AssetImportHelper.getAPIGatewayModel(asset, assetLists, Application.class);
			ApplicationManager applicationManager = AssetImportHelper.getApplicationManager();
			deleteAsset(application, applicationManager::getApplication, applicationManager::removeApplication);
		} else if ("PassmanData".equalsIgnoreCase(asset.getImplementation().getType())) {
			PassmanData passmanData = AssetImportHelper.getAPIGatewayModel(asset, assetLists, PassmanData.class);
			PassmanManager passmanManager = AssetImportHelper.getPassmanManager();
			deleteAsset(passmanData, passmanManager::get, passmanManager::delete);
		} else if ("User".equalsIgnoreCase(asset.getImplementation().getType())) {
			User user= AssetImportHelper.getAPIGatewayModel(asset, assetLists,User.class);
			UserManager userManager=AssetImportHelper.getUserManager();
			// A null model means the archive list has no object for this asset. The return skips
			// the delete because there is nothing to remove.
			if(user==null) {
				logger.debugString(()-> "Deleting user "+asset.getDisplayName()+" failed. User was not deployed to API Gateway");
				return;
			}
			try {
				// The second argument is passed as true to the user manager's delete. A failure
				// here is logged and does not stop the caller.
				userManager.delete(user.getEntityId(),true);
			}catch(Exception e) {
				logger.errorString((ILogger.LazyDebugString)()->"APIGatewayAssetDeployer.undeploy Unable to delete user : "+user.getEntityId());
				logger.debugStackTrace(e.getMessage(), e);
			}
		} else if ("Group".equalsIgnoreCase(asset.getImplementation().getType())) {
			Group group= AssetImportHelper.getAPIGatewayModel(asset, assetLists,Group.class);
			if(group==null) {
				logger.debugString(()-> "Deleting group "+asset.getDisplayName()+" failed. Group was not deployed to API Gateway");
				return;
			}
			GroupManager groupManager=AssetImportHelper.getGroupManager();
			try {
				// Deletes the group by its entity id. A failure is only logged, as with users.
				groupManager.delete(group.getEntityId(),true);
			}catch(Exception e) {
				logger.errorString((ILogger.LazyDebugString)()->"APIGatewayAssetDeployer.undeploy Unable to delete Group : "+group.getEntityId());
				logger.debugStackTrace(e.getMessage(), e);
				
			}
			
		}
		
		else{
			
			// Reached for every type not handled above, including API, Policy, Plan and Package
			// assets.
			LOG_RES.logger().error("0600.9999",new Object[]{"Asset [" + asset.getDisplayName() + "] type [" + asset.getImplementation().getType() + "] not reverted"});
		}
	}

	public List<IAssetImportHandler> getHandlers() {
		return importHandlers;
	}
	
	/**
	 * Imports a document file. Overwriting an existing document depends on the API overwrite flag,
	 * not on a document-specific flag. update is called for both new and existing documents. The
	 * success entry records whether one was replaced.
	 */
	private void importDocument(AcdlAsset asset, JsonNode jsonObject,
			ImportOptions overwriteOptions, ArchiveLog importLog)
			throws Exception {
		APIDocument document=mapper.readValue(jsonObject.toString(), APIDocument.class);
		String id=document.getId();
		APIDocumentManager documentManager=AssetImportHelper.getDocumentManager();
		APIDocument existingAPIDocument=documentManager.get(id);
		if (!overwriteOptions.isOverWriteApis() && existingAPIDocument != null) {
			logAssetNotOverwritten(asset, existingAPIDocument.getFileName(), importLog);
			return ;
		}
		documentManager.update(document);
		importLog.addArchiveResultSuccess(asset, id, existingAPIDocument!=null);
		
	}

	/**
	 * Strategy overwrites depend on the application overwrite flag. A strategy with the same id is
	 * skipped when that flag is off.
	 */
	private void importStrategy(AcdlAsset asset, JsonNode jsonObject,
			ImportOptions overwriteOptions, ArchiveLog importLog)
			throws Exception {
		BaseStrategy strategy=mapper.readValue(jsonObject.toString(), BaseStrategy.class);
		String id=strategy.getId();
		IStrategyManager manager=AssetImportHelper.getStrategyManager();
		BaseStrategy oldStrategy=manager.getStrategy(id);
		if (!overwriteOptions.isOverWriteApplications() && oldStrategy != null) {
			logAssetNotOverwritten(asset, strategy.getName(), importLog);
		} else {
			// Scoped strategies first add any missing client scopes to their authorization server
			// alias, then the strategy is restored. If that alias is missing, the
			// BadRequestException stops the import before restore.
			if(strategy instanceof ScopedBaseStrategy) {
				createAuthServerScope((ScopedBaseStrategy)strategy);
			}
			manager.restoreStrategy(strategy);
			importLog.addArchiveResultSuccess(asset, id, oldStrategy!=null);
		}
	}
	
	/**
	 * Ensures that every client scope a strategy requests exists on its authorization server
	 * alias. Example: alias scopes [read], client scopes [read, write]: a copy of the alias gets
	 * "write" added, and the alias is updated once. Nothing happens when the strategy has no alias
	 * name, no client registration, or no scopes.
	 */
	public void createAuthServerScope(ScopedBaseStrategy strategy) throws Exception {
		
		if(strategy.getAuthServerAlias() == null || strategy.getClientRegistration() == null || 
				strategy.getClientRegistration().getClScopes() == null || strategy.getClientRegistration().getClScopes().length == 0) {
			return;
		}
		
		String authServerAliasName = strategy.getAuthServerAlias();
		AliasManager aliasManager = (AliasManager) BeanConfigUtil.getInstance().getBean("aliasManager");
		AuthServerAlias alias =  (AuthServerAlias) aliasManager.getAlias(authServerAliasName);
		
		// A missing alias throws instead of creating one. Inside deploy this becomes
		// AssetNotFoundException for the strategy.
		if(alias == null) {
			throw new BadRequestException(String.format("Authorization server %s does not exist", authServerAliasName));
		}
		
		// A copy built from the stored alias collects the new scopes, while scopeExists still
		// checks the stored alias. Each new scope uses its name for both constructor arguments.
		AuthServerAlias newAlias = new AuthServerAlias.Builder(alias).build();
		
		boolean aliasUpdated = false;
		
		for(String requiredScopeName : strategy.getClientRegistration().getClScopes()) {
			if (!alias.scopeExists(requiredScopeName)) {
				newAlias.getScopes().add(new AuthServerAlias.Scope(requiredScopeName, requiredScopeName));
				aliasUpdated = true;
			}
		}
		
		// Saves only when at least one scope was added, so an alias that already has every scope
		// is left alone.
		if(aliasUpdated) {
			aliasManager.updateAlias(newAlias);
		}
		
	}
	
	/**
	 * Always creates a rule whose id is new, whatever the flags. An existing rule is replaced when
	 * either the overwrite-all flag or the rule flag is set. Otherwise it is logged as not
	 * overwritten under the rule id.
	 */
	private void importRule(AcdlAsset asset, JsonNode jsonObject, ArchiveLog importLog, ImportOptions overwriteOptions) throws Exception {

		Rule rule = mapper.readValue(jsonObject.toString(), Rule.class);
		RuleManager ruleManager = AssetImportHelper.getRuleManager();
		
		boolean ruleIdExists = ruleManager.getRuleById(rule.getId()) != null;
		
		if(!ruleIdExists) {
			ruleManager.createRule(rule);
			importLog.addArchiveResultSuccess(asset, rule.getId(), false);
		} else if (!overwriteOptions.isOverWriteAll() && !overwriteOptions.isOverWriteRule()) {
			logAssetNotOverwritten(asset,rule.getId(), importLog);
			return ;
		} else {
			ruleManager.updateRule(rule);
			importLog.addArchiveResultSuccess(asset, rule.getId(), true);
		}

	}

	/**
	 * ACL overwrites depend on the API overwrite flag. create is called for both new and existing
	 * lists. A failure from create is logged and recorded as a failed entry instead of being
	 * thrown. The log identifies the list by its asset id, not its own id.
	 */
	private void importAccessControlList(AcdlAsset asset, JsonNode jsonObject, ArchiveLog importLog, ImportOptions overwriteOptions) throws Exception {

		AccessControlList accessControlList = mapper.readValue(jsonObject.toString(), AccessControlList.class);
		AccessControlListManager manager = AssetImportHelper.getAccessControlListManager();

		AccessControlList existingAccessControlList = manager.getAccessControlList(accessControlList.getId());
		if (!overwriteOptions.isOverWriteApis() && existingAccessControlList != null) {
			logAssetNotOverwritten(asset, accessControlList.getAssetId(), importLog);
		} else {
			try {
				manager.create(accessControlList);
				importLog.addArchiveResultSuccess(asset, accessControlList.getAssetId(), existingAccessControlList != null);
			} catch (Exception e) {
				logger.errorStackTrace(e.getMessage(), e);
				importLog.addArchiveResultFailed(asset, accessControlList.getAssetId(), e.getMessage());
			}

		}

	}



	/**
	 * Imports a gateway scope, then sends a cluster notification tagged for the scope manager.
	 * Create or update is chosen by whether the entity id exists. If the scope manager bean is
	 * unavailable, it returns with no log entry at all.
	 */
	private void importGatewayScope(AcdlAsset asset, JsonNode jsonObject,
			ImportOptions overwriteOptions, ArchiveLog importLog) throws Exception {

		GatewayScope gatewayScope=mapper.readValue(jsonObject.toString(), GatewayScope.class);
		GatewayScopeManager scopeManager=AssetImportHelper.getGatewayScopeManager();
		if(scopeManager == null){
			return;
		}

      // Runs before the existence check. So a missing alias aborts the import, and missing auth
      // scopes are added to aliases even when the gateway scope itself ends up not overwritten.
      createAuthServerScope(gatewayScope);
      
		GatewayScope oldGatewayScope=scopeManager.getGatewayScope(gatewayScope.getEntityId());
		// Built once and sent either as a create or as an update notification. Both kinds carry
		// the scope's entity id.
		NotifyData notifyData = new NotifyData(NotifierType.GATEWAY_SCOPE_MANAGER,gatewayScope.getEntityId());
		if (oldGatewayScope==null) {
			scopeManager.updateGatewayScope(gatewayScope).sendCreateNotification(notifyData);
			importLog.addArchiveResultSuccess(asset, gatewayScope.getEntityId(), oldGatewayScope!=null);
		} else if (overwriteOptions.isOverWriteGatewayScopes()) {
			scopeManager.updateGatewayScope(gatewayScope).sendUpdateNotification(notifyData);
			importLog.addArchiveResultSuccess(asset, gatewayScope.getEntityId(), oldGatewayScope!=null);
		} else {
			// Logged under the scope name, while the success entries use the entity id.
			logAssetNotOverwritten(asset, gatewayScope.getScopeName(), importLog);
		}
	}
	
	/**
	 * For each required auth scope, loads the named authorization server alias and adds the scope
	 * if the alias lacks it. An alias is saved once per required scope that was missing. A missing
	 * alias throws BadRequestException for the whole gateway scope.
	 */
	private void createAuthServerScope(GatewayScope gatewayScope) throws Exception {
		
		AliasManager aliasManager = (AliasManager) BeanConfigUtil.getInstance().getBean("aliasManager");
		
		for (GatewayScope.AuthServerScope requiredScope : gatewayScope.getRequiredAuthScopes()) {
			
			String authServerAliasName = requiredScope.getAuthServerAlias();
			String requiredScopeName    = requiredScope.getScopeName();
			
			AuthServerAlias alias =  (AuthServerAlias) aliasManager.getAlias(authServerAliasName);
			
			if (alias == null){
				throw new BadRequestException(String.format("Authorization server %s does not exist", authServerAliasName));
			}
			
			AuthServerAlias newAlias = new AuthServerAlias.Builder(alias).build();
			
			boolean aliasUpdated = false;
			if(!alias.scopeExists(requiredScopeName)) {
	   		newAlias.getScopes().add(new AuthServerAlias.Scope(requiredScopeName, requiredScopeName));
	   		aliasUpdated = true;
			}
			
			if (aliasUpdated) {
				aliasManager.updateAlias(newAlias);
			}
		}
	}


	/**
	 * Same pattern as the JMS and keystore imports. A new id is always created. An existing id is
	 * updated only when its type's overwrite flag is set, and otherwise logged as not overwritten
	 * with no success entry. The success entry records whether the id already existed.
	 */
	private void importJNDI(AcdlAsset asset, JsonNode jsonObject,
			ImportOptions overwriteOptions, ArchiveLog importLog)
			throws Exception {
		JNDIProviderAlias jndiProviderAlias=mapper.readValue(jsonObject.toString(), JNDIProviderAlias.class);
		String id=jndiProviderAlias.getId();
		JNDISettingsManager manager=AssetImportHelper.getJNDIManager();
		boolean jndiWithIdExists = manager.get(id)!=null;
		if (!jndiWithIdExists) {
			manager.create(jndiProviderAlias);
		} else if (!overwriteOptions.isOverWriteJNDI()) {
			logAssetNotOverwritten(asset, id, importLog);
			return;
		} else {
			manager.update(jndiProviderAlias);
		}
		importLog.addArchiveResultSuccess(asset, id, jndiWithIdExists);
		
	}
	
	/**
	 * Web service endpoint aliases follow the create-or-update pattern, using their own overwrite
	 * flag.
	 */
	private void importWebServiceEndpointAlias(AcdlAsset asset, JsonNode jsonObject,
			ImportOptions overwriteOptions, ArchiveLog importLog)
			throws Exception {
		WebserviceEndpointAlias wsEndpointAlias=mapper.readValue(jsonObject.toString(), WebserviceEndpointAlias.class);
		String id=wsEndpointAlias.getId();
		JMSWebserviceEndpointManager manager=AssetImportHelper.getWSEndpointManager();
		boolean wsEndpointAliasWithIdExists = manager.get(id)!=null;
		if (!wsEndpointAliasWithIdExists) {
			manager.create(wsEndpointAlias);
		} else if (!overwriteOptions.isOverWriteWSEndpointsAliases()) {
			logAssetNotOverwritten(asset, id, importLog);
			return;
		} else {
			manager.update(wsEndpointAlias);
		}
		importLog.addArchiveResultSuccess(asset, id, wsEndpointAliasWithIdExists);
		
	}

	/**
	 * JMS triggers follow the create-or-update pattern, using the JMS trigger overwrite flag.
	 */
	private void importJMSTrigger(AcdlAsset asset, JsonNode jsonObject,
			ImportOptions overwriteOptions, ArchiveLog importLog)
			throws Exception {
		JMSTrigger jmsTrigger=mapper.readValue(jsonObject.toString(), JMSTrigger.class);
		String id=jmsTrigger.getId();
		JMSTriggerManager manager=AssetImportHelper.getJMSTriggerManager();
		boolean jmsTriggerWithIdExists = manager.get(id)!=null;
		if (!jmsTriggerWithIdExists) {
			manager.create(jmsTrigger);
		} else if (!overwriteOptions.isOverWriteJMSTrigger()) {
			logAssetNotOverwritten(asset, id, importLog);
			return;
		} else {
			manager.update(jmsTrigger);
		}
		importLog.addArchiveResultSuccess(asset, id, jmsTriggerWithIdExists);
		
	}

	/**
	 * Connection aliases follow the create-or-update pattern. After that, the alias is enabled if
	 * the archive marked it enabled.
	 */
	private void importJMS(AcdlAsset asset, JsonNode jsonObject,
			ImportOptions overwriteOptions, ArchiveLog importLog)
			throws Exception {
		JMSConnectionAlias jmsConnectionAlias=mapper.readValue(jsonObject.toString(), JMSConnectionAlias.class);
		// Read before saving, because enabling needs the stored alias. Boolean.valueOf treats only
		// "true", in any case, as true, and a null or other value as false.
		String jmsConnectionAliasEnabled = jmsConnectionAlias.getEnabled();
		String id=jmsConnectionAlias.getId();
		JMSSettingsManager manager=AssetImportHelper.getJMSManager();
		boolean jmsWithIdExists = manager.get(id)!=null;
		if (!jmsWithIdExists) {
			manager.create(jmsConnectionAlias);
		} else if (!overwriteOptions.isOverWriteJMS()) {
			logAssetNotOverwritten(asset, id, importLog);
			return;
		} else {
			manager.update(jmsConnectionAlias);
		}
		
		// A disabled alias in the archive causes no call here, so an alias that is enabled on the
		// gateway stays enabled.
		if(Boolean.valueOf(jmsConnectionAliasEnabled)) {
			manager.enable(id);
		}
		importLog.addArchiveResultSuccess(asset, id, jmsWithIdExists);
	}
	
	private void importKeystore(AcdlAsset asset, JsonNode jsonObject,
			ImportOptions overwriteOptions, ArchiveLog importLog)
			throws Exception {
		KeyStore keyStore=mapper.readValue(jsonObject.toString(), KeyStore.class);
		String id=keyStore.getId();
		KeyStoreManager manager=AssetImportHelper.getKeystoreManager();
		boolean keystoreWithIdExists = manager.get(id)!=null;
		if (!keystoreWithIdExists) {
			// Only a newly created keystore is flagged as having a changed password. An update
			// passes the archive's object unchanged.
			keyStore.setKeyStorePasswordChanged(true);
			manager.create(keyStore, true);
		} else if (!overwriteOptions.isOverWriteKeystore()) {
			logAssetNotOverwritten(asset, id, importLog);
			return;
		} else {
			manager.update(keyStore, true);
		}
		importLog.addArchiveResultSuccess(asset, id, keystoreWithIdExists);
		
	}
	
	/**
	 * Imports a truststore with the create-or-update pattern. Errors from create or update become
	 * failed entries instead of exceptions, so the other assets continue.
	 */
	private void importTruststore(AcdlAsset asset, JsonNode jsonObject,
			ImportOptions overwriteOptions, ArchiveLog importLog)
			throws Exception {
		TrustStore trustStore=mapper.readValue(jsonObject.toString(), TrustStore.class);
		String id=trustStore.getId();
		TrustStoreManager manager=AssetImportHelper.getTruststoreManager();
		boolean truststoreWithIdExists = manager.get(id)!=null;
		try {
			if (!truststoreWithIdExists) { 
				manager.create(trustStore);
			} else if (!overwriteOptions.isOverWriteTruststore()) {
				logAssetNotOverwritten(asset, id, importLog);
				return;
			} else {
				manager.update(trustStore);
			}
		} catch(EncryptionException e) {
			logger.errorStackTrace(e.getMessage(), e);
			importLog.addArchiveResultFailed(asset, id, "Truststore is tampered");
			return;
		} catch (Exception e) {
			logger.errorStackTrace(e.getMessage(), e);
			importLog.addArchiveResultFailed(asset, id, e.getMessage());
			return;
		}
		importLog.addArchiveResultSuccess(asset, id, truststoreWithIdExists);
	}
	
	/**
	 * Kerberos settings are a single entry: existence is whether any settings are stored, not
	 * whether this id exists. saveKerberosSettings is used both to create and to replace them.
	 */
	private void importKerberosSettings(AcdlAsset asset, JsonNode jsonObject,
			ImportOptions overwriteOptions, ArchiveLog importLog)
			throws Exception {
		KerberosSettings kerberosSettings=mapper.readValue(jsonObject.toString(), KerberosSettings.class);
		String id=kerberosSettings.getEntityId();
		KerberosSettingsManager manager=AssetImportHelper.getKerberosSettingsManager();
		boolean kerberosSettingsWithIdExists = manager.getKerberosSettings()!=null;
		if (kerberosSettingsWithIdExists && !overwriteOptions.isOverWriteKerberosSettings()) {
			logAssetNotOverwritten(asset, id, importLog);
			return;
		} else {
			manager.saveKerberosSettings(kerberosSettings);
		}
		importLog.addArchiveResultSuccess(asset, id, kerberosSettingsWithIdExists);
	}
	
	/**
	 * Imports a user and adds it to the "Everybody" group. If the same-login option is set, a new
	 * user whose login id already belongs to a local user is merged into that local user. The
	 * archive id is then mapped to the local id, so that later group and access-profile imports
	 * can remap members.
	 */
	private void importGatewayUser(AcdlAsset asset, JsonNode jsonObject, ImportOptions overwriteOptions,
			ArchiveLog importLog,ACDLImporter importer)
			throws Exception {
		
		User user= mapper.readValue(jsonObject.toString(), User.class);
		String id=user.getId();
		// The archive's hashed password is passed into the builder's password field before the
		// user is saved.
		user=new User.Builder(user).withPassword(user.getHashedPassword()).build();
		UserManager manager=AssetImportHelper.getUserManager();
		// Two checks: one by the archive's id and one by its login id. The login-id check matters
		// only when the same-login merge is off.
		boolean userWithIdExists=manager.get(id)!=null;
		boolean loginIdExists= manager.getUserFromLoginId(user.getLoginId())!=null;
		if (!userWithIdExists) {
			// Both the user overwrite flag and the same-login flag must be set for the merge.
			// Otherwise a new id with a taken login id is a failure.
			if(overwriteOptions.isOverWriteUsers() && overwriteOptions.isOverWriteUsersWithSameLoginId()) {
				
				//check if a user with same login exists
				
				String userLoginId=user.getLoginId();
				SearchContext searchContext=new SearchContext();
				searchContext.setTypes(new SearchFactory.TYPES[] {SearchFactory.TYPES.USERS});
				SearchField field=new SearchField();
				field.setFieldKey("loginId");
				field.setFieldValue(userLoginId);
				searchContext.setInput(new SearchField[] {field});
				searchContext.setFrom(0);
				searchContext.setSize(-1);
				searchContext.setCondition("and");
				
				//search for existing user
				Map<String, Object> search=getSearchManager().search(searchContext);
				// Search results are grouped by type name in lower case. This cast expects a
				// collection of User objects under that key.
				Collection<Object> users=(Collection) search.get(SearchFactory.TYPES.USERS.toString().toLowerCase());
				
				if(users!=null && !users.isEmpty()) {
					//overwrite user with given loginId
					
					
					User localUser=(User) users.iterator().next();
					// The archived user takes the local user's id, so the update replaces the
					// local user's data and keeps its id.
					user=new User.Builder(user).withId(localUser.getId()).build();
					
					
					// Set so the success entry reports an overwrite, because an existing user was
					// replaced.
					userWithIdExists=true;
					manager.update(user,true);
					//populate the map
					if(importer!=null) {
						importer.getReplacedUserIdsMap().put(id, localUser.getId());
					}
				}else {
					if(importer!=null) {
						// Maps the id to itself, so later remapping leaves references to this new
						// user unchanged.
						importer.getReplacedUserIdsMap().put(id, user.getId());
					}
					//create a new User
					manager.create(user,true);
				}
				
			}else {
				// Without the merge options, a new id whose login id is taken is recorded as
				// failed. No second user is created with that login.
				if(loginIdExists) {
					importLog.addArchiveResultFailed(asset, id, "User with name "+user.getLoginId()+" but another id already exists");
					return;
					
				}
				manager.create(user,true);
				
			}
			
		} else if (!overwriteOptions.isOverWriteUsers()) {
			logAssetNotOverwritten(asset, id, importLog);
			return;
		} else {
			manager.update(user,true);
		}
		
		// Every created or updated user is added to "Everybody", using its final id, which may be
		// the local one. The group is saved only when the id was not already a member. The
		// not-overwritten and failed paths return earlier and skip this.
		Group everyBodyGroup=AssetImportHelper.getGroupManager().get("Everybody");
		if(!everyBodyGroup.getUserIds().contains(user.getId())) {
			everyBodyGroup.getUserIds().add(user.getId());
			AssetImportHelper.getGroupManager().update(everyBodyGroup);
		}
		importLog.addArchiveResultSuccess(asset, id, userWithIdExists);
		
	}
	

	/**
	 * Access profiles follow the create-or-update pattern. First their team-admin user ids are
	 * passed through the importer's replaced-id map.
	 */
	private void importAccessProfiles(AcdlAsset asset, JsonNode jsonObject, ImportOptions overwriteOptions,
			ArchiveLog importLog,ACDLImporter importer)
			throws Exception {
		AccessProfile accessProfile=mapper.readValue(jsonObject.toString(), AccessProfile.class);
		String id=accessProfile.getId();
		AccessProfileManager manager=AssetImportHelper.getAccessProfileManager();
		boolean apWithIdExists=manager.get(id)!=null;
		
		
		// Remapping runs only with the same-login option, a team admin and an importer. An empty
		// result keeps the original ids.
		if (overwriteOptions.isOverWriteUsersWithSameLoginId() && accessProfile.getTeamAdmin()!=null && importer !=null) {
			ArrayList<String>usersList=fetchUpdatedUsersList(accessProfile.getTeamAdmin().getUserIds(),importer.getReplacedUserIdsMap());
			if(!usersList.isEmpty()) {
				accessProfile.getTeamAdmin().setUserIds(usersList);
			}
		}
		
		
		if (!apWithIdExists) {
			manager.create(accessProfile);
		} else if (!overwriteOptions.isOverWriteAccessProfiles()) {
			logAssetNotOverwritten(asset, id, importLog);
			return;
		} else {
			manager.update(accessProfile);
		}
		importLog.addArchiveResultSuccess(asset, id, apWithIdExists);
		
	}

	
	/**
	 * Groups follow the create-or-update pattern, after their member ids are remapped. The
	 * "Everybody" group is never imported; it gets a warning entry instead, because user import
	 * keeps its membership.
	 */
	private void importGatewayGroup(AcdlAsset asset, JsonNode jsonObject,
			ImportOptions overwriteOptions, ArchiveLog importLog,ACDLImporter importer)
			throws Exception {
		Group group=mapper.readValue(jsonObject.toString(), Group.class);
		String id=group.getId();
		//ignore everybody group
		if("Everybody".equals(id)) {
			importLog.addArchiveResultWarning(asset, id, "Skipping Everybody group import", false);
			return;
		}
		
		GroupManager manager=AssetImportHelper.getGroupManager();
		
		// Remapping happens before the existence check, so a new group and an overwritten group
		// get the same remapped members.
		if(overwriteOptions.isOverWriteUsersWithSameLoginId() && importer !=null) {
			ArrayList<String> usersList = fetchUpdatedUsersList(group.getUserIds(), importer.getReplacedUserIdsMap());
			if (!usersList.isEmpty()) {
            group.setUserIds(usersList);
         }
		}
		
		boolean groupWithIdExists=manager.get(id)!=null;
		if (!groupWithIdExists) {
			manager.create(group);
		} else if (!overwriteOptions.isOverWriteGroups()) {
			logAssetNotOverwritten(asset, id, importLog);
			return;
		} else {
			manager.update(group);
			
		}
		importLog.addArchiveResultSuccess(asset, id, groupWithIdExists);
		
	}
	
	/**
	 * Rewrites user ids through the replacement map and keeps order and length. Example: [u1, u2]
	 * with {u1 -> L9} gives [L9, u2]. A null list or map returns an empty list, and callers treat
	 * empty as "keep the original ids".
	 */
	private ArrayList<String> fetchUpdatedUsersList(List<String> userIds,
			Map<String, String> replacedUserIdsMap) {
		
		if(userIds==null || replacedUserIdsMap==null) {
			return new ArrayList<String>();
			
		}
		ArrayList<String>updatedUserIdsList=new ArrayList<>();
		
		Set<String>replacedUserIds= replacedUserIdsMap.keySet();
		for(String userId:userIds) {
			if(replacedUserIds.contains(userId)) {
				updatedUserIdsList.add(replacedUserIdsMap.get(userId));	
			}else {
				updatedUserIdsList.add(userId);
			}
		}
		
		return updatedUserIdsList;
	}

	/**
	 * Imports a stored secret, then reads it back to prove it can be decrypted. A read failure is
	 * recorded as a failed entry but does not undo the store, and no exception is thrown.
	 */
	private void importPassmanData(AcdlAsset asset, JsonNode jsonObject,
			ImportOptions overwriteOptions, ArchiveLog importLog)
			throws Exception {
		// This data manager writes the precomputed password wrapper, while the PassmanManager
		// holds the record.
		IPassmanDataManager iPassmanDataManager = (IPassmanDataManager) BeanConfigUtil.getInstance().getBean("isPassmanDataManager");
		PassmanManager passmanManager=AssetImportHelper.getPassmanManager();
		PassmanData passmanData=mapper.readValue(jsonObject.toString(), PassmanData.class);
		String id=passmanData.getId();
		PassmanData existingPassManData=passmanManager.get(id);
		// Worked out from the single parent asset's overwrite option, because secrets have no
		// overwrite flag of their own.
		boolean importAllowed=computePassmanOverwrite(asset, overwriteOptions);
		logger.debugString("Passman overwrite decision for handle- "+id +" : "+importAllowed);
		// A secret that does not exist yet is always imported, whatever the parent's option says.
		if (existingPassManData!=null && !importAllowed) {
			logAssetNotOverwritten(asset,id, importLog);
		} else {
			// ACDL import uses already computed pw, salt, and other values
			// fetching from store and then storing the same data into store
			// So, creating a passwordwrapper holding pw, salt etcs from passmandata object to store within ACDL import 
			logger.debugString("Importing password for handle"+id);			
			passmanManager.update(passmanData);
			PasswordWrapper wrapper = new PasswordWrapper(passmanData.getPw(),
					passmanData.getEncryptorId(),
					passmanData.getSaltString(),
					passmanData.getIterationCount());
			iPassmanDataManager.storePasswordToPassman(passmanData.getId(), wrapper);
			try {
				logger.debugString(()-> "Trying to retrieve the stored secret from store for id - "+id);
				// A successful read is the only path that records success. The failed entry uses
				// the asset name, not the passman id.
				getPasswordManager().retrievePassword(id);
				importLog.addArchiveResultSuccess(asset, id, existingPassManData!=null);
				logger.debugString(()-> "Successfully retrieved the stored secret from store for id - "+id);
			} catch (Exception ex) {
				String errorMessage = "Not able to read secret. Either passman data is corrupted or master password is changed.";
				importLog.addArchiveResultFailed(asset, asset.getName(), errorMessage, false,existingPassManData!=null);
				String msg = errorMessage + " Asset name - " + asset.getName() + ", passman handle - " + passmanData.getId() + ". Exception - "+ex.getMessage();
				logger.errorString((ILogger.LazyDebugString) () -> msg);
				logger.debugStackTrace(()-> msg , ex);
			}
		}
	}
	
	/**
	 * Fetched from the config bean provider on every call, not from BeanConfigUtil like the other
	 * managers.
	 */
	public IPasswordManager getPasswordManager() {
		return (IPasswordManager) ConfigProvider.getInstance().getBeanProvider().getBean("passman");
	}

	/**
	 * Finds the parent assets that depend on this asset through the reverse dependency map. With
	 * exactly one parent, the text before the first dot of its name selects the overwrite option
	 * for that asset type. Example: parent "Application.abc" gives "Application", and that type's
	 * option is returned. Zero or several parents give false, so an existing secret is then kept.
	 */
	private boolean computePassmanOverwrite(AcdlAsset asset,ImportOptions overwriteOptions) {
		//passman overwrite decision is based on the overwrite decision for the parent asset
		Map<String, List<String>> reverseDependencyMapping=overwriteOptions.getReverseDependencyMapping();
		List<String>parentList=reverseDependencyMapping.get(asset.getName());
		
		if(parentList.size()==1) { //it has only one parent
			String parentAssetType=parentList.get(0).split("\\.")[0];	
			return overwriteOptions.getAssetOverwriteOptionsMap().get(parentAssetType);
			
		}else {
			logger.debugString("Error while processing the archive - Parent size of the password is "+parentList.size());
			return false;
		}
		
	}


	/**
	 * Scope data is looked up and logged by its name, not by an id. saveScopeData both creates and
	 * replaces it under the scope-data overwrite flag.
	 */
	private void importOAuthScopeData(AcdlAsset asset, JsonNode jsonObject, ImportOptions overwriteOptions, ArchiveLog importLog) throws Exception {
		ScopeData scopeData = mapper.readValue(jsonObject.toString(), ScopeData.class);
		String assetName = scopeData.getName();
		OAuth2Manager oAuth2Manager = AssetImportHelper.getOAuth2Manager();
		ScopeData existingScopeData = oAuth2Manager.getScopeData(scopeData.getName());
		boolean overWriteAdministratorSettings = overwriteOptions.isOverWriteScopeData();

		if (!overWriteAdministratorSettings && existingScopeData != null) {
			logAssetNotOverwritten(asset, assetName, importLog);
		} else {
			oAuth2Manager.saveScopeData(scopeData);
			importLog.addArchiveResultSuccess(asset, assetName, existingScopeData != null);
		}
	}

	/**
	 * Imports one configuration by its config id. An existing configuration is merged with the
	 * archive's values before saving. Port configurations get an extra step, which decides the log
	 * entry.
	 */
	private void importAdministratorSettings(AcdlAsset asset, JsonNode jsonObject, ImportOptions overwriteOptions, ArchiveLog importLog) throws Exception {
		Configuration configuration = mapper.readValue(jsonObject.toString(), Configuration.class);

		String assetName = configuration.getConfigId();
		ConfigurationManager configurationManager = AssetImportHelper.getConfigurationManager();
		PortManager portManager = AssetImportHelper.getPortManager();
		
		Configuration existingConfiguration = configurationManager.getConfiguration(configuration.getConfigId());
		boolean overWriteAdministratorSettings = overwriteOptions.isOverWriteAdministratorSettings();
		 // The "mobileApp" configuration is imported even when the overwrite flag is off and it
		 // already exists.
		 if(!overWriteAdministratorSettings && existingConfiguration != null &&
				!"mobileApp".equals(configuration.getConfigId())) {
			logAssetNotOverwritten(asset, assetName, importLog);
		} else {
			Configuration newConfiguration = configuration;
			if(existingConfiguration != null) {
				// The saved object is whatever merge returns from the existing configuration and
				// the archive's one. Only a new configuration is saved as it is.
				newConfiguration = existingConfiguration.merge(configuration);
			}

			// For "mobileApp", entries from the asset's non-empty getOthers() are appended to the
			// merged configuration.
			if ("mobileApp".equals(configuration.getConfigId()) && !asset.getOthers().isEmpty()) {
				configurationManager.appendMobileConfigurations(newConfiguration, existingConfiguration);
			}

			// A port configuration whose stored "enabled" property parses as true is not saved. A
			// missing or non-"true" value parses as false, so it is saved. Example: enabled "true"
			// skips the save, and importPortConfiguration then logs a failure.
			if(!portManager.isPortConfiguration(configuration) || existingConfiguration == null
					|| !Boolean.parseBoolean((String)existingConfiguration.getProperties().get("enabled"))) {
				configurationManager.save(newConfiguration);
			}
			// Port configurations record their result in importPortConfiguration. All other
			// configurations record success here.
			if(portManager.isPortConfiguration(configuration)) {
				importPortConfiguration(asset, configuration, existingConfiguration, importLog);
			} else {
				importLog.addArchiveResultSuccess(asset, assetName, existingConfiguration != null);
			}
		}
	}

	
	/**
	 * Creates the port only if no existing port is enabled. The caller saves the configuration
	 * only when no existing port is enabled.
	 */
	private void importPortConfiguration(AcdlAsset asset, Configuration configuration, Configuration existingConfiguration, ArchiveLog importLog) throws Exception{

		// The port is enabled only when a stored configuration exists and its "enabled" property
		// parses as true. A new configuration always has its port created.
		PortManager portManager = AssetImportHelper.getPortManager();
		boolean isPortEnabled = false;
		
		if(existingConfiguration != null) {
			isPortEnabled = Boolean.parseBoolean((String)existingConfiguration.getProperties().get("enabled"));
		}
		if(isPortEnabled){
			importLog.addArchiveResultFailed(asset, configuration.getConfigId(), "Port already exists and is enabled");
		}else{
			portManager.createPort(configuration, true);
			importLog.addArchiveResultSuccess(asset, configuration.getConfigId(), existingConfiguration != null);
		}
      

	}

	/**
	 * Assertions are looked up by configuration id but logged by configuration name.
	 * createAssertion is called for both new and existing assertions.
	 */
	private void importAssertions(AcdlAsset asset, JsonNode jsonObject, ImportOptions overwriteOptions,
			ArchiveLog importLog) throws Exception{
		AssertionConfiguration assertionConfiguration = mapper.readValue(jsonObject.toString(), AssertionConfiguration.class);

		String assetName = assertionConfiguration.getConfigurationName();
		AssertionManager assertionManager = AssetImportHelper.getAssertionManager();
		AssertionConfiguration existingAssertion = assertionManager.getAssertion(assertionConfiguration.getConfigurationId());
		boolean overWriteAssertions = overwriteOptions.isOverWriteAssertions();

		if(!overWriteAssertions && existingAssertion != null) {
			logAssetNotOverwritten(asset, assetName, importLog);
		} else {
			assertionManager.createAssertion(assertionConfiguration);
			importLog.addArchiveResultSuccess(asset, assetName, existingAssertion != null);
		}

	}


	/**
	 * Portal gateways are looked up by id and logged by gateway name. createPortalGateway is
	 * called for both new and existing ones when overwrite is allowed.
	 */
	private void importPortalGateway(AcdlAsset asset, JsonNode jsonObject, ImportOptions overwriteOptions, ArchiveLog importLog) throws Exception {
		PortalGateway portalGateway = mapper.readValue(jsonObject.toString(), PortalGateway.class);

		String assetName = portalGateway.getGatewayName();
		IPortalGatewayManager portalGatewayManager = AssetImportHelper.getPortalGatewayManager();
		PortalGateway existingPortalGateway = portalGatewayManager.getPortalGateway(portalGateway.getId());
		boolean overWritePortalGateway = overwriteOptions.isOverWritePortalGateway();

		if(!overWritePortalGateway && existingPortalGateway != null) {
			logAssetNotOverwritten(asset, assetName, importLog);
		} else {
			portalGatewayManager.createPortalGateway(portalGateway) ;
			importLog.addArchiveResultSuccess(asset, assetName, existingPortalGateway != null);
		}

	}


	/**
	 * Subscriptions are keyed and logged by id. importSubscription handles both new and existing
	 * records.
	 */
	private void importSubscriptions(AcdlAsset asset, JsonNode jsonObject, ImportOptions overwriteOptions, ArchiveLog importLog) throws Exception {
		Subscriptions subscriptions = mapper.readValue(jsonObject.toString(), Subscriptions.class);

		String assetName = subscriptions.getId();
		SubscriptionManager subscriptionManager = AssetImportHelper.getSubscriptionManager();
		Subscriptions existingSubscription = subscriptionManager.getSubscriptions(subscriptions.getId());
		boolean overWriteSubscriptions = overwriteOptions.isOverWriteSubscriptions();

		if(!overWriteSubscriptions && existingSubscription != null) {
			logAssetNotOverwritten(asset, assetName, importLog);
		} else {
			subscriptionManager.importSubscription(subscriptions);
			importLog.addArchiveResultSuccess(asset, assetName, existingSubscription != null);
		}

	}

    /**
     * Imports a package and sets its active state from the archive through deploy and undeploy
     * calls. Its teams come from any dependency that resolves to an access control list.
     */
    private void importPackage(AcdlAsset asset, JsonNode jsonObject, ImportOptions overwriteOptions, ArchiveLog importLog) throws Exception {
		com.zallador.apigateway.packages.Package pkg = mapper.readValue(jsonObject.toString(), com.zallador.apigateway.packages.Package.class);

		String assetName = pkg.getName();
		PackageManager packageManager = AssetImportHelper.getPackageManager();
		com.zallador.apigateway.packages.Package existingPackage = packageManager.get(pkg.getId());
		boolean overWritePackages = overwriteOptions.isOverWritePackages();

		List<AcdlAssetDependency> acdlAssetDependencies = asset.getDependencies();
		for (AcdlAssetDependency acdlAssetDependency : acdlAssetDependencies) {
			String dependency = acdlAssetDependency.getDependency();

			// The id is the text after the first ':' and then after the first '.'. Example:
			// "x:y.z" gives "y.z" and then "z". indexOf returns -1 when a separator is missing, so
			// the string is then kept whole.
			String depId = dependency.substring(dependency.indexOf(':') + 1);
			depId = depId.substring(depId.indexOf('.') + 1);

			AccessControlList accessControlList = AssetImportHelper.getAccessControlListManager().getAccessControlList(depId);
			// Each dependency that resolves to a list replaces the teams completely, so the last
			// matching dependency wins. The teams are set before the overwrite check and matter
			// only if the package is saved.
			if(accessControlList != null){
				List<Team> teams = TeamUtils.convertToTeams(accessControlList);
				pkg.getTeams().clear();
				pkg.getTeams().addAll(teams);
			}
		}

		if(!overWritePackages && existingPackage != null) {
			logAssetNotOverwritten(asset, assetName, importLog);
		} else {
			if(existingPackage == null){
				// enable packages after import
				boolean active = pkg.getActive();
				// A new package is created inactive and then deployed only if the archive marked
				// it active. Update keeps an existing package's stored active flag, so it is
				// deactivated before or activated after the update as the archive marks it.
				pkg.setActive(false);

				packageManager.create(pkg);
				if (active) {
					packageManager.deploy(pkg.getId(), true);
				}

			}else{
				boolean active = pkg.getActive();
				if (!active) {
					packageManager.undeploy(pkg.getId());
				}
				packageManager.update(pkg);
				if (active) {
					packageManager.deploy(pkg.getId(), false);
				}
			}
			// Success records whether an existing package was replaced, for both the create and
			// the update path.
			importLog.addArchiveResultSuccess(asset, assetName, existingPackage != null);
		}

	}

    /**
     * Plans follow the package flow without the active-state handling. Teams come from the last
     * dependency that resolves to an access control list, then the plan is created or updated
     * under the plan overwrite flag.
     */
    private void importPlan(AcdlAsset asset, JsonNode jsonObject, ImportOptions overwriteOptions, ArchiveLog importLog) throws Exception {
        Plan plan = mapper.readValue(jsonObject.toString(), Plan.class);

        String assetName = plan.getName();
        PlanManager planManager = AssetImportHelper.getPlanManager();
		Plan existingPlan = planManager.get(plan.getId());

        List<AcdlAssetDependency> acdlAssetDependencies = asset.getDependencies();
        for (AcdlAssetDependency acdlAssetDependency : acdlAssetDependencies) {
            String dependency = acdlAssetDependency.getDependency();

            // The dependency id is parsed the same way as in importPackage.
            String depId = dependency.substring(dependency.indexOf(':') + 1);
            depId = depId.substring(depId.indexOf('.') + 1);

            AccessControlList accessControlList = AssetImportHelper.getAccessControlListManager().getAccessControlList(depId);
            if(accessControlList != null){
				List<Team> teams = TeamUtils.convertToTeams(accessControlList);
				plan.getTeams().clear();
				plan.getTeams().addAll(teams);
			}
        }

        boolean overWritePlans = overwriteOptions.isOverWritePlans();
        if(!overWritePlans && existingPlan != null) {
			logAssetNotOverwritten(asset, assetName, importLog);
		} else {
			if(existingPlan == null){
				planManager.create(plan);
			}else{
				planManager.update(plan);
			}
			importLog.addArchiveResultSuccess(asset, assetName, existingPlan != null);
		}

    }

	/**
	 * Parses the application and passes it with its name to the overload that does the work.
	 */
	private void importApplication(AcdlAsset asset, JsonNode jsonObject, ImportOptions overwriteOptions,ArchiveLog importLog) throws Exception {
		Application application = mapper.readValue(jsonObject.toString(), Application.class);
		String assetName = application.getName();
		importApplication(asset, AssetImportHelper.getApplicationManager(), application, assetName, overwriteOptions, importLog);
	}


	/**
	 * Creates or replaces an application. Replacing an existing application requires both the
	 * application overwrite flag and PUT permission on "applications" for the import user.
	 * Dependencies that resolve to APIs are registered to the application. A secret that could not
	 * be read leads to a warning entry instead of success.
	 */
	private void importApplication(AcdlAsset asset, ApplicationManager applicationManager,
			Application application, String assetName, ImportOptions overwriteOptions,ArchiveLog importLog) throws BadRequestException {
		boolean applicationExists = applicationManager.isApplicationExists(application.getApplicationID());
		String owner=null;
		if(applicationExists) {
			Application existingApplication=applicationManager.getApplication(application.getApplicationID());
			owner=existingApplication.getOwner();
			// Strategy cleanup happens before the overwrite decision below and needs both the
			// overwrite flag and PUT permission.
			if(overwriteOptions.isOverWriteApplications() && ((IAuthFilter) BeanConfigUtil.getInstance().getBean("authFilter"))
					.isAuthorizedUser(overwriteOptions.getImportUser(), "applications", MethodType.PUT)) {
				//delete the strategies no longer referenced by the imported application
				IStrategyManager strategyManager=AssetImportHelper.getStrategyManager();
				// Strategies the existing application uses but the imported one no longer lists
				// are deleted. Example: existing [s1, s2] and imported [s2, s3] deletes s1. This
				// runs only when the import user may update applications.
				List<String> removedIds = new ArrayList<>(existingApplication.getAuthStrategyIds());
        removedIds.removeAll(application.getAuthStrategyIds());
				removedIds.forEach(id -> strategyManager.deleteStrategy(strategyManager.getStrategy(id)));
			}
		}
		// An existing application with overwrite off is skipped, and the strategy cleanup above
		// did not run either.
		if (!overwriteOptions.isOverWriteApplications() && applicationExists) {
			logAssetNotOverwritten(asset, application.getName(), importLog);
		} else {
			String importUser = overwriteOptions.getImportUser();
			IAuthFilter authFilter = (IAuthFilter) BeanConfigUtil.getInstance().getBean("authFilter");

			// Only replacing an application needs PUT permission. A failure message names the
			// application id and the current owner.
			if(applicationExists && !authFilter.isAuthorizedUser(importUser, "applications", MethodType.PUT)) {

				LocalizedMessage msg = LOG_RES.newMessage("0601.0011",new Object[]{application.getApplicationID(),owner});
				importLog.addArchiveResultFailed(asset, assetName, msg.getMessage());

			} else {
				List<AcdlAssetDependency> depAssets = asset.getDependencies();
				List<String> registerAPIs = new ArrayList<>();
				// Dependencies found as APIs are collected for registration. Any other dependency
				// is tried as an access control list that replaces the application's teams. Errors
				// from that lookup are logged and skipped.
				for (AcdlAssetDependency assetDep : depAssets) {
					String dependency = assetDep.getDependency();
					String depId = dependency.substring(dependency.indexOf(':') + 1);
					depId = depId.substring(depId.indexOf('.') + 1);

					GatewayAPI gatewayAPI = AssetImportHelper.getApiManager().getApi(depId);
					if(gatewayAPI != null){
						registerAPIs.add(gatewayAPI.getId());
					}else{
						try{
							AccessControlList accessControlList = AssetImportHelper.getAccessControlListManager().getAccessControlList(depId);
							if(accessControlList != null){
								List<Team> teams = TeamUtils.convertToTeams(accessControlList);
								application.getTeams().clear();
								application.getTeams().addAll(teams);
							}
						}catch(Exception e){
							LOG_RES.logger().errorStackTrace(e.getMessage(), e);
						}
					}
				}

				// Holds the comma-joined API ids. It is passed to createApplication only when at
				// least one API was found, and null is passed otherwise.
				Map<String, String> requestContext = new HashMap<>(3);
				requestContext.put("newApisForAssociation", String.join(",", registerAPIs));
				// Secrets are loaded into the application before the key is checked, so an empty
				// key here means it could not be read from the store.
				applicationManager.retrieveSecrets(application);

				// Regenerate the API access key if it could not be read
				String secret = application.getAccessTokens().getApiAccessKey().getApiAccessKey().getSecret();
				String message = "";
				boolean addWarning = false;
				if(CollectionUtils.eitherNullOrEmpty(secret)) {
					logger.infoString((ILogger.LazyDebugString) () -> "API Access key is empty for application - " + application.getName() + ", id - " + application.getApplicationID() +". This might happen if the api access key is not retrieved from store due to corrupted secret or change of master password");
					logger.infoString((ILogger.LazyDebugString) () -> "Regenerating the Access key for application - " + application.getName() + ", id - " + application.getApplicationID());
					// The key is cleared before createApplication, and an audit event records the
					// success with the warning message.
					application.getAccessTokens().setApiAccessKey(null);
					message = "Unable to read the API access key. Either the passman data is corrupted or the master password doesn't match. Application's API key has been regenerated.";
					addWarning = true;
					CoreUtils.createAuditlogEvent(application.getApplicationID(), AuditlogObjectType.APPLICATION_MANAGEMENT.name(), application, AuditlogActionType.UPDATE.name(), AuditlogEventStatus.SUCCESS, message);
					logger.infoString((ILogger.LazyDebugString) () -> "Regenerated the Access key for application - " + application.getName() + ", id - " + application.getApplicationID());
				}


				applicationManager.createApplication(application, registerAPIs.isEmpty()? null: requestContext);
				// Registration is updated with the full API list once the application exists. An
				// empty list is passed through as well.
				if (applicationManager.isApplicationExists(application.getApplicationID())) {
					applicationManager.updateRegisterApplications(application.getApplicationID(), registerAPIs);
				}

				if(!addWarning) {
					importLog.addArchiveResultSuccess(asset, assetName, applicationExists);
				} else {
					importLog.addArchiveResultWarning(asset, assetName, message, applicationExists);
				}
			}
		}
	}

	/**
	 * Imports an alias keyed by id. A new id whose name is already used by another alias is
	 * recorded as failed instead of replacing that alias. Existing aliases are overwritten
	 * according to the alias flag for promotion or plain import.
	 */
	private void importAlias(AcdlAsset asset, JsonNode jsonObject, ImportOptions overwriteOptions, ArchiveLog importLog) throws Exception {
		AliasManager aliasManager = AssetImportHelper.getAliasManager();
		Alias alias = mapper.readValue(jsonObject.toString(), Alias.class);

		String aliasId = alias.getId();
		String assetName = alias.getName();
		// Authorization server aliases record their subtype on the asset, so the log can report
		// them separately.
		if(AliasType.authServerAlias.equals(alias.getType())) {
			ArchiveLog.putSubtype(asset, alias.getType().toString());
		}
		boolean aliasWithIdExists = aliasManager.getAliasById(aliasId)!=null;
		// Properties are rebuilt with a deserializer bound to this asset, and the stage is cleared
		// before either create or update.
		alias.deserializeProperties(new ACDLAliasPropertyDeserializer(asset));
		alias.setStage(null);

		if(!aliasWithIdExists) {
			if(aliasManager.getAlias(assetName)!=null) {
				LocalizedMessage msg = LOG_RES.newMessage("0004.0005",new Object[] {assetName});
				LOG_RES.logger().info("0004.0005",new Object[] {assetName});
				importLog.addArchiveResultFailed(asset, assetName, msg.getMessage());
			} else {
				aliasManager.createAlias(alias);
				importLog.addArchiveResultSuccess(asset, assetName, aliasWithIdExists);
			}
		} else if (overwriteOptions.isOverWriteAliases(overwriteOptions.isPromotion())) {
			aliasManager.updateAlias(alias);
			importLog.addArchiveResultSuccess(asset, assetName, aliasWithIdExists);
		} else {
			logAssetNotOverwritten(asset, assetName, importLog);
		}

	}

	/**
	 * Uses its own ObjectMapper, not the shared field. The name comes from the default locale and
	 * is used in the log entries.
	 */
	private void importPolicyAction(AcdlAsset asset, JsonNode jsonObject, ImportOptions overwriteOptions, ArchiveLog importLog) throws Exception {
		ObjectMapper mapper = new ObjectMapper();
		PolicyAction policyAction = mapper.readValue(jsonObject.toString(), PolicyAction.class);

		String assetName = policyAction.getName(Locale.getDefault());
		PolicyManager policyManager = AssetImportHelper.getPolicyManager();
		boolean policyActionExists = policyManager.getPolicyAction(policyAction.getId()) != null;

		if(!overwriteOptions.isOverWritePolicyActions() && policyActionExists) {
			logAssetNotOverwritten(asset, assetName, importLog);
		} else {
			if(policyActionExists) {
				policyManager.updatePolicyAction(policyAction);
			} else {
				policyManager.createPolicyAction(policyAction);
			}
			importLog.addArchiveResultSuccess(asset, assetName, policyActionExists);
		}
	}

	/**
	 * Imports a policy and may then activate it globally. The log name is the first
	 * internationalized name, or the id when there are no names.
	 */
	private void importPolicy(AcdlAsset asset, JsonNode jsonObject, ArchiveLog importLog, ImportOptions overwriteOptions) throws Exception {

		Policy policy = mapper.readValue(jsonObject.toString(), Policy.class);;
		boolean assetActive = policy.isActive();
		List<InternationalizedString> names=policy.getNames();
		String assetName;
		if (CollectionUtils.neitherNullNorEmpty(names)) {
			assetName = names.get(0).getValue();
		} else {
			assetName=policy.getId();
		}

		PolicyManager policyManager = AssetImportHelper.getPolicyManager();
		boolean policyExists = policyManager.getPolicy(policy.getId()) != null;

		if(!overwriteOptions.isOverWritePolicies() && policyExists) {
			logAssetNotOverwritten(asset, assetName, importLog);
		} else {
			if(policyExists) {
				// An update passes the hot-deploy flag, while a new policy is always created with
				// true.
				policyManager.updatePolicy(policy,overwriteOptions.isHotDeployEnabled());
			} else {
				policyManager.createPolicy(policy,true);
			}
			// Global activation needs all four conditions. Example: an active global policy with
			// asset-state overwrite on is activated only when hot deploy is off; with hot deploy
			// on, this method does not activate it.
			if (PolicyScope.GLOBAL == policy.getPolicyScope() && assetActive
					&& overwriteOptions.isOverwriteAssetState()
					&& !overwriteOptions.isHotDeployEnabled()) {
				policyManager.activateGlobalPolicy(policy, assetActive);
			}
			importLog.addArchiveResultSuccess(asset, assetName, policyExists);
		}
	}

	
	/**
	 * Approval configurations are keyed and logged by id. saveApprovalConfigurations both creates
	 * and replaces them under their overwrite flag.
	 */
	private void importApprovalConfiguration(AcdlAsset asset, JsonNode jsonObject, ImportOptions overwriteOptions, ArchiveLog importLog) throws Exception
	{
		ApprovalConfiguration approvalConfiguration = mapper.readValue(jsonObject.toString(), ApprovalConfiguration.class);

		String assetName = approvalConfiguration.getId();
		ApprovalManager approvalManager = AssetImportHelper.getApprovalManager();
		ApprovalConfiguration existingApprovalConfiguration = approvalManager.getApprovalConfiguration(approvalConfiguration.getId());
		boolean isOverWriteApprovalConfigurations = overwriteOptions.isOverWriteApprovalConfigurations();

		if(!isOverWriteApprovalConfigurations && existingApprovalConfiguration != null) {
			logAssetNotOverwritten(asset, assetName, importLog);
		} else {
			approvalManager.saveApprovalConfigurations(approvalConfiguration);
			importLog.addArchiveResultSuccess(asset, assetName, existingApprovalConfiguration != null);
		}
	}
	
	/**
	 * Existence is read straight from the manager's persistence handler by entity id.
	 * saveOutboundProxySettings is used for both new and existing settings.
	 */
	private void importOutboundProxySettings(AcdlAsset asset, JsonNode jsonObject, ImportOptions overwriteOptions, ArchiveLog importLog) throws Exception
	{
		OutboundProxySettings outboundProxySettings = mapper.readValue(jsonObject.toString(), OutboundProxySettings.class);

		String assetName = outboundProxySettings.getEntityId();
		OutboundProxySettingsManager outboundProxySettingsManager = AssetImportHelper.getOutboundProxySettingsManager();
		OutboundProxySettings existingOPS = outboundProxySettingsManager.getPersistenceHandler().getEntity(outboundProxySettings.getEntityId());
		boolean isOverWriteOutboundProxies = overwriteOptions.isOverWriteOutboundProxies();

		if(!isOverWriteOutboundProxies && existingOPS != null) {
			logAssetNotOverwritten(asset, assetName, importLog);
		} else {
			outboundProxySettingsManager.saveOutboundProxySettings(outboundProxySettings);

			importLog.addArchiveResultSuccess(asset, assetName, existingOPS != null);
		}
	}

	/**
	 * Proxy bypass entries use the same outbound-proxy overwrite flag as outbound proxy settings,
	 * and the same persistence-handler lookup.
	 */
	private void importProxyBypass(AcdlAsset asset, JsonNode jsonObject, ImportOptions overwriteOptions, ArchiveLog importLog) throws Exception
	{
		ProxyBypass proxyBypass = mapper.readValue(jsonObject.toString(), ProxyBypass.class);

		String assetName = proxyBypass.getEntityId();
		ProxyBypassManager proxyBypassManager = AssetImportHelper.getProxyBypassManager();
		ProxyBypass existingPB = proxyBypassManager.getPersistenceHandler().getEntity(proxyBypass.getEntityId());
		boolean isOverWriteOutboundProxies = overwriteOptions.isOverWriteOutboundProxies();

		if(!isOverWriteOutboundProxies && existingPB != null) {
			logAssetNotOverwritten(asset, assetName, importLog);
		} else {
			proxyBypassManager.saveProxyBypass(proxyBypass);

			importLog.addArchiveResultSuccess(asset, assetName, existingPB != null);
		}
	}

	/**
	 * A new URL alias setting is always created. An existing one is updated only with the URL
	 * alias flag, and otherwise logged as not overwritten.
	 */
	private void importUrlAliasSettings(AcdlAsset asset, JsonNode jsonObject, ImportOptions overwriteOptions,
			ArchiveLog importLog) throws Exception {

		URLAliasSettings urlAliasSettings = mapper.readValue(jsonObject.toString(), URLAliasSettings.class);

		String assetName = urlAliasSettings.getId();
		URLAliasesManager urlAliasesManager = AssetImportHelper.getUrlAliasesManager();
		URLAliasSettings existingUrlAliasSettings = urlAliasesManager.get(urlAliasSettings.getId());
		boolean isOverWriteUrlAliases = overwriteOptions.isOverWriteUrlAliases();

		if (existingUrlAliasSettings != null && isOverWriteUrlAliases) {
			urlAliasesManager.update(urlAliasSettings);
			importLog.addArchiveResultSuccess(asset, assetName, true);
		} else if (existingUrlAliasSettings == null) {
			urlAliasesManager.create(urlAliasSettings);
			importLog.addArchiveResultSuccess(asset, assetName, false);
		} else {
			logAssetNotOverwritten(asset, assetName, importLog);
		}
	}
			
	/**
	 * Records the asset as failed with the shared localized "not overwritten" text. Every
	 * skipped-overwrite branch in this class goes through here.
	 */
	public static void logAssetNotOverwritten(AcdlAsset asset, String name, ArchiveLog importLog) {
		importLog.addArchiveResultFailed(asset, name,LOG_RES.getLocalizedMessage("0601.0015", new Object[0]));
	}

	/**
	 * Deletes the entity only when the model is present and the getter still finds its entity id.
	 * Any exception from the lookup or the delete is logged and not thrown, so undeploy goes on.
	 */
	void deleteAsset(GatewayEntity model, AssetImporter.IGetGatewayEntityModel getter, AssetImporter.IDeleteGatewayEntityModel remover) {

		try {
			if (model != null && getter.get(model.getEntityId()) != null) {
				remover.delete(model.getEntityId());
			}
		} catch (Exception ex) {
			logger.errorStackTrace(ex.getMessage(),ex);
		}

	}
	
	/**
	 * Activates a policy from the archive when it is both active and global. It returns quietly
	 * when the asset has no JSON object. Parse errors are thrown, but errors from the activation
	 * itself do not reach the caller.
	 */
	public void activateGlobalPolicy(AcdlAsset asset, List<JsonNode> assetObjectList) throws Exception {
		JsonNode jsonObject = null;
		Policy policy = null;
		PolicyManager policyManager = AssetImportHelper.getPolicyManager();
		jsonObject = AssetImportHelper.getAssetAsJsonObjectByName(asset, assetObjectList);
		if (jsonObject == null) {
			return;
		}
		policy = mapper.readValue(jsonObject.toString(), Policy.class);
		if (policy != null && policy.isActive()) {
			if (PolicyScope.GLOBAL == policy.getPolicyScope()) {
				try {
					policyManager.activateGlobalPolicy(policy, true);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			return;
		}
	}



}
