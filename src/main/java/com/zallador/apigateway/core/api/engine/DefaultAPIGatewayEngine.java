/*
 * Coordinates the lifecycle of gateway APIs: registering, versioning, updating, deleting,
 * activating and deactivating them. Each write goes through the API persistence handler.
 * Validation, handlers and listeners run through the injected APINotificationManager. Cluster
 * notifications are sent only after the model has been saved. Activation and deactivation delegate
 * deployment to the injected IApiRuntimeManager and then record the active flag, update the
 * deployments index, clear per-API caches and inform the service registry listener bean. Both
 * managers are set through setters, so they must be injected before any lifecycle method runs.
 */
package com.zallador.apigateway.core.api.engine;

import com.zallador.apigateway.api.model.APIResponse;
import com.zallador.apigateway.api.model.GatewayAPI;
import com.zallador.apigateway.api.model.GatewayEntityType;
import com.zallador.apigateway.api.model.ServiceType;
import com.zallador.apigateway.api.model.policy.PolicyAction;
import com.zallador.apigateway.core.api.APIGatewayEngine;
import com.zallador.apigateway.core.api.IAPIOperationsManager;
import com.zallador.apigateway.core.api.IBaseAPIManager;
import com.zallador.apigateway.core.api.IBaseGatewayAPI;
import com.zallador.apigateway.core.api.apis.BaseGatewayAPI;
import com.zallador.apigateway.core.api.apis.GraphQLGatewayAPI;
import com.zallador.apigateway.core.api.apis.ODataGatewayAPI;
import com.zallador.apigateway.core.api.apis.RESTGatewayAPI;
import com.zallador.apigateway.core.api.apis.SOAPGatewayAPI;
import com.zallador.apigateway.core.api.apis.WebsocketGatewayAPI;
import com.zallador.apigateway.core.api.deployments.APIDeployments;
import com.zallador.apigateway.core.api.managers.GraphQLAPIManager;
import com.zallador.apigateway.core.api.managers.ODataAPIManager;
import com.zallador.apigateway.core.api.managers.RESTAPIManager;
import com.zallador.apigateway.core.api.managers.SOAPAPIManager;
import com.zallador.apigateway.core.api.managers.WebsocketAPIManager;
import com.zallador.apigateway.core.manager.APIManager;
import com.zallador.apigateway.core.policy.PolicyUtils;
import com.zallador.apigateway.core.serviceRegistry.listener.ServiceRegistryApiListener;
import com.zallador.apigateway.persistence.PersistenceHandler;
import com.zallador.pg.cache.CacheManager;
import com.zallador.pg.common.CommonUtils;
import com.zallador.pg.common.LogUtils;
import com.zallador.pg.exceptions.BadRequestException;
import com.zallador.pg.exceptions.EnforcementValidationException;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.logging.PGLogger;
import com.zallador.pg.logging.provider.ILogger;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.persistence.PersistenceHandlerUtil;
import com.zallador.pg.service.IApiRuntimeManager;
import com.zallador.pg.service.Service;

import java.io.IOException;
import java.util.LinkedList;

/**
 * This {@link APIGatewayEngine} is the default implementation which provides
 * feature to Register/Update/Delete and Activate/Deactivate the API.
 */
public class DefaultAPIGatewayEngine implements APIGatewayEngine {
	/**
	 * Name under which getInstance looks this engine up in the bean configuration.
	 */
	public static final String BEAN_NAME = "apiGatewayEngine";

	@Override
	public PersistenceHandler.GatewayPersistenceHandler<String, BaseGatewayAPI> getApiPersistenceManager() {
		// The handler is looked up on every call, so each operation uses whatever handler
		// PersistenceHandlerUtil returns for GatewayEntityType.APIS at that moment.
		return PersistenceHandlerUtil.getPersistenceHandler(GatewayEntityType.APIS);
	};

	public DefaultAPIGatewayEngine() {
	}

	/**
	 * Returns the DefaultAPIGatewayEngine bean
	 * 
	 * @return DefaultAPIGatewayEngine
	 */
	public static DefaultAPIGatewayEngine getInstance() {
		// The cast throws ClassCastException if the bean registered under BEAN_NAME is not a
		// DefaultAPIGatewayEngine.
		return (DefaultAPIGatewayEngine) BeanConfigUtil.getInstance().getBean(DefaultAPIGatewayEngine.BEAN_NAME);
	}

	/**
	 * The logger category is APIManager.class, so output from this engine appears under that
	 * class.
	 */
	private static final LogUtils log = new LogUtils(APIManager.class,
			ILoggerProvider.LoggingFacility.SERVICE_MANAGEMENT);
	private static final PGLogger logger = log.getLogger();

	/**
	 * Dereferenced directly by activateAPI and deactivateAPI, so it must be injected before either
	 * is called.
	 */
	private IApiRuntimeManager apiRuntimeManager;

	/**
	 * @return the apiRuntimeManager
	 */
	@Override
	public IApiRuntimeManager getApiRuntimeManager() {
		return apiRuntimeManager;
	}

	/**
	 * @param apiRuntimeManager the apiRuntimeManager to set
	 */
	public void setApiRuntimeManager(IApiRuntimeManager apiRuntimeManager) {
		this.apiRuntimeManager = apiRuntimeManager;
	}

	/*
	 * APINotificationManager would handle various functions and updations before
	 * performing an API operation
	 */
	private APINotificationManager apiNotificationManager;

	/**
	 * @return the apiNotificationManager
	 */
	public APINotificationManager getApiNotificationManager() {
		return apiNotificationManager;
	}

	/**
	 * @param apiNotificationManager the apiNotificationManager to set
	 */
	public void setApiNotificationManager(APINotificationManager apiNotificationManager) {
		this.apiNotificationManager = apiNotificationManager;
	}

	/**
	 * Synchronized, so concurrent version registrations on this engine run one at a time. The new
	 * version is fully registered first, then associated with applications. On BadRequestException
	 * the new version is deleted, other nodes are told, the original's next-version link is
	 * cleared and saved, and the exception is rethrown. The update notification for the original
	 * is sent only on success.
	 */
	@Override
	public synchronized void registerAPIVersion(Boolean retainApplications, BaseGatewayAPI api,
			BaseGatewayAPI versionedApi) throws Exception {
		// registerAPI has already sent a create notification for the new version, which is why the
		// failure path must send a matching delete notification.
		registerAPI(versionedApi);
		try {
			/* associate with applications */
			apiNotificationManager.associateAPIwithApplications(retainApplications, api.getId(), versionedApi.getId());
			getApiPersistenceManager().saveEntity(api.getEntityId(), api);
		} catch (BadRequestException badRequestException) {
			// if applications are not associated with the api, delete the new version
			getApiPersistenceManager().deleteEntity(versionedApi.getId());
			apiNotificationManager.sendDeleteNotification(versionedApi.getId());
			// Clears the original's link so it no longer points at the version just deleted.
			api.setNextVersion(null);
			getApiPersistenceManager().saveEntity(api.getEntityId(), api);
			throw badRequestException;
		}

		// apiNotificationManager need to send update notification
		apiNotificationManager.sendUpdateNotification(api.getId());
	}

	/**
	 * Pre-creation handlers run before any save, so a failing validation stores nothing. The model
	 * is saved once before post-creation handlers and listeners run, then saved again to keep
	 * their changes. The create notification goes out last so other nodes read the final state.
	 */
	@Override
	public void registerAPI(BaseGatewayAPI api) throws Exception {
		try {
			// apiNotificationManager do the pre creation validation
			apiNotificationManager.runPreCreationHandlers(api);

			// save model in ES
			getApiPersistenceManager().saveEntity(api.getEntityId(), api);

			// post create operations
			apiNotificationManager.runPostCreationHandlers(api);

			apiNotificationManager.callOnCreateListeners(api);

			// update for the post create operations
			getApiPersistenceManager().saveEntity(api.getEntityId(), api);

			// send create notification to all nodes of cluster
			apiNotificationManager.sendCreateNotification(api.getId());
		} finally {
			// Runs in finally, so the SOAP referenced folder is cleaned on failure as well. The
			// cast relies on isSoapAPI implying a SOAPGatewayAPI instance.
			if (api.isSoapAPI()) {
				((SOAPGatewayAPI) api).cleanReferencedFolder(log.getLogger());
			}
		}
	}

	/**
	 * Same sequence as registerAPI, but update listeners also receive the old model, and the
	 * second save plus the update notification go through updateAPIAndNotify.
	 */
	@Override
	public void updateAPI(BaseGatewayAPI api, BaseGatewayAPI oldApi) throws Exception {
		try {
			// do validations
			apiNotificationManager.runPreCreationHandlers(api);

			// save the model in ES
			getApiPersistenceManager().saveEntity(api.getEntityId(), api);

			// post update operations
			apiNotificationManager.runPostCreationHandlers(api);

			apiNotificationManager.callOnUpdateListeners(api, oldApi);

			// update after the post update operations
			updateAPIAndNotify(api);
		} finally {
			if (api.isSoapAPI()) {
				((SOAPGatewayAPI) api).cleanReferencedFolder(log.getLogger());
			}
		}
	}

	/**
	 * Saves before notifying so that other cluster nodes reacting to the update read the stored
	 * model.
	 */
	public void updateAPIAndNotify(BaseGatewayAPI api) {
		getApiPersistenceManager().saveEntity(api.getEntityId(), api);
		// send update notification to all nodes of cluster
		apiNotificationManager.sendUpdateNotification(api.getId());
	}

	/**
	 * Unregisters the API, runs delete listeners and handlers, then deletes the entity and relinks
	 * its neighbours. For example, deleting v2 in v1 <-> v2 <-> v3 leaves v1.next = v3 and v3.prev
	 * = v1. Neighbour update notifications are sent after the delete notification and after both
	 * neighbours have been re-saved.
	 */
	@Override
	public void deleteAPI(BaseGatewayAPI api) throws Exception {
		apiNotificationManager.unregisterAPI(api.getId());

		apiNotificationManager.callOnDeleteListeners(api);
		// post delete actions
		apiNotificationManager.runAllCreationHandlers(api);

		// send update notification for previous and next API in cluster
		String previousApiId = api.getPrevVersion();
		String nextApiId = api.getNextVersion();

		getApiPersistenceManager().deleteEntity(api.getId());
		updatePreviousVersion(previousApiId, nextApiId);
		updateNextVersion(previousApiId, nextApiId);

		// delete the enriched information for service from service model
		ServiceRegistryApiListener listener = (ServiceRegistryApiListener) BeanConfigUtil.getInstance()
				.getBean("serviceRegistryApiListener");
		// The service registry listener bean may be absent; if it is, that step is skipped.
		if (listener != null) {
			listener.onDelete(api);
		}
		// This will take care of notifying the other nodes in a cluster about the
		// deletion of API
		apiNotificationManager.sendDeleteNotification(api.getId());

		if (nextApiId != null) {
			apiNotificationManager.sendUpdateNotification(nextApiId);
		}
		if (previousApiId != null) {
			apiNotificationManager.sendUpdateNotification(previousApiId);
		}

	}

	/**
	 * A null previousApiId is valid: when the first version is deleted, the next version's
	 * prevVersion becomes null. A next version that cannot be loaded is skipped.
	 */
	private void updateNextVersion(String previousApiId, String nextApiId) {
		if (nextApiId != null) {
			BaseGatewayAPI nextVersion = getAPI(nextApiId);
			if (nextVersion != null) {
				nextVersion.setPrevVersion(previousApiId);
				getApiPersistenceManager().saveEntity(nextVersion.getEntityId(), nextVersion);
				logger.traceString(() -> "deleteApi(): nextVersion field is set as " + nextApiId);
			}
		}
	}

	/**
	 * Mirror of updateNextVersion. When the last version is deleted, the previous version's
	 * nextVersion becomes null.
	 */
	private void updatePreviousVersion(String previousApiId, String nextApiId) {
		if (previousApiId != null) {
			BaseGatewayAPI previousVersion = getAPI(previousApiId);
			if (previousVersion != null) {
				previousVersion.setNextVersion(nextApiId);
				getApiPersistenceManager().saveEntity(previousVersion.getEntityId(), previousVersion);
				logger.traceString(() -> "deleteApi(): prevVersion field is set as " + previousApiId);
			}
		}
	}

	@Override
	public BaseGatewayAPI getAPI(String apiId) {
		// Callers in this class treat a null result as a missing version.
		BaseGatewayAPI api = getApiPersistenceManager().getEntity(apiId);
		logger.traceString(() -> "getApi(): api " + apiId);
		return api;
	}

	/**
	 * Undeploys through the runtime manager with latest and first activated versions computed. On
	 * shutdown only the runtime undeploy, the deployments index update and the cache cleanup run;
	 * the stored model, the service registry and the cluster are left untouched. Any exception is
	 * logged and rethrown.
	 */
	@Override
	public void deactivateAPI(final BaseGatewayAPI api, boolean isShutDown, APIResponse response) throws Exception {
		try {
			deactivateAPI(api, true, isShutDown);
			if (!isShutDown) {
				api.setIsActive(false);
				getApiPersistenceManager().saveEntity(api.getEntityId(), api);

				// notify this change to service registry, to delete the properties from the
				// listener
				ServiceRegistryApiListener listener = (ServiceRegistryApiListener) BeanConfigUtil.getInstance()
						.getBean("serviceRegistryApiListener");
				listener.onDeactivateApi(api);

				apiNotificationManager.sendUndeployNotification(api);
			}
			logger.traceString(() -> "undeploy(): GatewayAPI model updated to ES for api " + api.getId());

			// update API deployments index
			APIDeployments apiDeployments = new APIDeployments(api);
			apiDeployments.addApiDeployments();
			CommonUtils.setAPIResponse(api.getId(), response, api);
			// remove from cache
			CacheManager.removeLogInvocationFromCache(api.getId());
			CacheManager.removeThrottlingFromCache(api.getId());
		} catch (final Exception exception) {
			logger.errorStackTrace("Exception in undeploy", exception);
			throw exception;
		}
	}

	@Override
	public void deactivateAPI(BaseGatewayAPI api, boolean updateLatestVersion, boolean isShutdown) throws Exception {
		// When updateLatestVersion is false, both version keys reach undeployService as null. The
		// policy action is read from the "transport" policy, key "enableJmsORAmqp".
		final ServiceType type = ServiceType.fromString(api.getType());
		String latestVersionKey = null;
		String firstVersionKey = null;
		if (updateLatestVersion) {
			final LinkedList allVersion = api.getAllVersion(true);
			latestVersionKey = api.getLatestActivatedVersion(allVersion, false);
			firstVersionKey = api.getFirstActivatedVersion(allVersion, false);
		}

		PolicyAction policyAction = PolicyUtils.getPolicyActionFromAPI(api, "enableJmsORAmqp", "transport");
		this.apiRuntimeManager.undeployService(api.getId(), type, api.getApiName(), latestVersionKey, firstVersionKey,
				policyAction, isShutdown);
	}

	@Override
	public void deactivateAPI(BaseGatewayAPI api, boolean updateLatestVersion) throws Exception {
		// Shortcut with isShutdown false, so the runtime treats this as a normal undeploy.
		deactivateAPI(api, updateLatestVersion, false);
	}

	/**
	 * Deploys through the runtime manager and marks the API active. Unless isReload is set, it
	 * saves the model, updates the deployments index and fills the response, which must then be
	 * non-null. A StackOverflowError becomes a rethrown BadRequestException. Any other exception
	 * is not rethrown: it is reported in the response, a deployed service is undeployed and the
	 * active flag is reset.
	 */
	@Override
	public void activateAPI(BaseGatewayAPI api, BaseGatewayAPI oldApi, boolean isReload,
			boolean doClusterNotification, boolean isHotDeploy, APIResponse response) throws Exception {
		// The version keys are computed before deployment, with the flags inverted compared with
		// the deactivate path.
		final LinkedList allVersion = api.getAllVersion(false);
		final String latestVersionKey = api.getLatestActivatedVersion(allVersion, true);
		final String firstVersionKey = api.getFirstActivatedVersion(allVersion, true);
		PolicyAction policyAction = PolicyUtils.getPolicyActionFromAPI(api, "enableJmsORAmqp", "transport");
		Service deployedService = null;
		try {
			deployedService = this.apiRuntimeManager.deployService(api, oldApi, latestVersionKey, firstVersionKey,
					isHotDeploy, policyAction);
			logger.traceString(() -> "deploy(): Deployed the service from the api " + api.getId());
			// On reload the active flag changes only in memory, because the save below is skipped.
			api.setIsActive(true);
			if (!isReload) {
				getApiPersistenceManager().saveEntity(api.getEntityId(), api);
			}
			// notify this change to service registry, so the impactedApis Api property is
			// updated
			ServiceRegistryApiListener listener = (ServiceRegistryApiListener) BeanConfigUtil.getInstance()
					.getBean("serviceRegistryApiListener");
			listener.onActivateApi(api);

			if (doClusterNotification) {
				apiNotificationManager.sendDeployNotification(api);
			}
			if (!isReload) {
				APIDeployments apiDeployments = new APIDeployments(api);
				apiDeployments.addApiDeployments();
				CommonUtils.setAPIResponse(api.getId(), response, api);
				response.setGatewayEndPoints(deployedService.getGatewayEndpoints());
			}
			log.getLOG_RES().logger().debugString(
					() -> String.format("Successfully activated API Id - %s, API name - %s, version - %s",
							api.getId(), api.getApiName(), api.getApiVersion()));
		} catch (final StackOverflowError t) {
			String message = log.getLOG_RES().getLocalizedMessage("0001.0084");

			if (response != null) {
				response.setErrorReason(message);
			}

			log.getLOG_RES().logger()
					.errorString((ILogger.LazyDebugString) () -> String.format("Failed to activate API Id - %s, API name - %s, version - %s. Ex - %s",
							api.getId(), api.getApiName(), api.getApiVersion(), t.getMessage()));
			throw new BadRequestException(message, t);
		} catch (final Exception exception) {
			log.getLOG_RES().logger()
					.errorString((ILogger.LazyDebugString) () -> String.format("Failed to activate API Id - %s, API name - %s, version - %s. Ex - %s",
							api.getId(), api.getApiName(), api.getApiVersion(), exception.getMessage()));
			logger.errorStackTrace("activateAPI", exception);
			// When the message is null the exception itself is passed, so the logged and returned
			// arguments are never empty.
			Object[] objects = new Object[] { "ACTIVATE",
					exception.getMessage() == null ? exception : exception.getMessage() };
			logger.error("0001.0002", objects);
			// Rolls back when deployService returned a service, or the runtime still holds one for
			// this id and type. An example is a failure in the service registry listener after a
			// successful deploy. The rollback calls deactivateAPI with isShutdown false.
			if (deployedService != null
					|| (this.apiRuntimeManager.getService(api.getId(), ServiceType.fromString(api.getType())) != null)) {
				deactivateAPI(api, true);
				ServiceRegistryApiListener registryListener = (ServiceRegistryApiListener) BeanConfigUtil.getInstance()
						.getBean("serviceRegistryApiListener");
				registryListener.onDeactivateApi(api);
				if (doClusterNotification) {
					apiNotificationManager.sendUndeployNotification(api);
				}
			}
			// Reverts the flag set after deployment and saves it, even on reload.
			if (api.getIsActive()) {
				api.setIsActive(false);
				getApiPersistenceManager().saveEntity(api.getEntityId(), api);
			}
			// remove from cache
			CacheManager.removeLogInvocationFromCache(api.getId());
			CacheManager.removeThrottlingFromCache(api.getId());
			// BadRequestException maps to BAD_REQUEST; every other exception maps to ERROR.
			APIResponse.ResponseStatus status = APIResponse.ResponseStatus.ERROR;
			if (exception instanceof BadRequestException) {
				status = APIResponse.ResponseStatus.BAD_REQUEST;
			}
			CommonUtils.setAPIErrorResponse(api.getId(), objects, "0001.0002", status, response, log);
			// the error list should also be set
			if (exception instanceof EnforcementValidationException) {
				response.setReason(((EnforcementValidationException) exception).getErrorList());
			}
		} finally {
			// Cleans the SOAP referenced folder on success and failure alike.
			if (api.isSoapAPI()) {
				((SOAPGatewayAPI) api).cleanReferencedFolder(log.getLogger());
			}
		}
	}

	@Override
	public void activateAPI(BaseGatewayAPI api, boolean isReload, boolean doClusterNotification, boolean isHotDeploy,
			APIResponse response) throws Exception {
		// Passes a null oldApi to the full overload.
		this.activateAPI(api, null, isReload, doClusterNotification, isHotDeploy, response);
	}

	/**
	 * Creates a new manager on every call. Any type other than SOAP, WEBSOCKET, ODATA or GRAPHQL,
	 * including null, yields a RESTAPIManager. clazz.cast throws ClassCastException if that
	 * manager is not an instance of clazz.
	 */
	@Override
	public <T extends IBaseAPIManager> T getAPIManager(ServiceType type, Class<T> clazz) {
		if (ServiceType.SOAP == type) {
			return clazz.cast(new SOAPAPIManager());
		} else if (ServiceType.WEBSOCKET == type) {
			return clazz.cast(new WebsocketAPIManager());
		} else if (ServiceType.ODATA == type) {
			return clazz.cast(new ODataAPIManager());
		} else if (ServiceType.GRAPHQL == type) {
			return clazz.cast(new GraphQLAPIManager());
		}
		return clazz.cast(new RESTAPIManager());
	}

	/**
	 * SOAP and REST clones are converted to the old model, while WebSocket, OData and GraphQL
	 * clones are returned as they are. Any API that is none of the first four is cast to
	 * RESTGatewayAPI. If cloning throws IOException, the given API is converted directly instead
	 * of a copy.
	 */
	@Override
	public <T extends IBaseGatewayAPI> T getClonedOldAPIByType(GatewayAPI api, Class<T> clazz) {
		try {
			if (api.isSoapAPI()) {
				return clazz.cast(((SOAPGatewayAPI) api).cloneAPI().convertToOldModel());
			}
			if (api.isWebsocketAPI()) {
				return clazz.cast(((WebsocketGatewayAPI) api).cloneAPI());
			}
			if (api.isODataAPI()) {
				return clazz.cast(((ODataGatewayAPI) api).cloneAPI());
			}
			if (api.isGraphQLAPI()) {
				return clazz.cast(((GraphQLGatewayAPI) api).cloneAPI());
			}
			return clazz.cast(((RESTGatewayAPI) api).cloneAPI().convertToOldModel());
		} catch (IOException e) {
			// cloning failed, convert the original api instead
			return clazz.cast(((BaseGatewayAPI) api).convertToOldModel());
		}

	}

	/**
	 * Maps the type string through CommonUtils.getAPIType, resolves the manager on the registered
	 * engine bean and returns that manager's operations manager.
	 */
	public static IAPIOperationsManager getAPIOperationManager(String type) {
		APIGatewayEngine engine = DefaultAPIGatewayEngine.getInstance();
		IBaseAPIManager mgr = engine.getAPIManager(CommonUtils.getAPIType(type), IBaseAPIManager.class);
		return mgr.getAPIOperationsManager();
	}
}
