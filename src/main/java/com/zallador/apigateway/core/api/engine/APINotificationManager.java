/*
 * Keeps gateway APIs in step across cluster nodes and runs the hooks around API lifecycle changes.
 * The send methods build a NotifyData keyed by API id and pass it to the inherited
 * sendUpdateNotification. The notify methods handle incoming create, update and delete messages:
 * they reload or unload the API in the engine's persistence manager, run the policy action
 * association handler and call the registered listeners. Update notifications can also carry
 * deploy, undeploy or tracing requests, which deployUndeployForClusterNode applies on this node.
 * Every notify method dereferences gatewayEngine, so it must be set before the first notification
 * arrives.
 */
package com.zallador.apigateway.core.api.engine;

import com.google.common.collect.Lists;
import com.zallador.apigateway.api.events.GatewayEventListener;
import com.zallador.apigateway.api.model.GatewayAPI;
import com.zallador.apigateway.core.api.APIGatewayEngine;
import com.zallador.apigateway.core.api.apis.BaseGatewayAPI;
import com.zallador.apigateway.core.api.apis.SOAPGatewayAPI;
import com.zallador.apigateway.core.cluster.AbstractNotificationSender;
import com.zallador.apigateway.core.cluster.NotifierType;
import com.zallador.apigateway.core.cluster.NotifyData;
import com.zallador.apigateway.core.handlers.APIPolicyActionAssociationHandler;
import com.zallador.apigateway.core.manager.APIManager;
import com.zallador.apigateway.core.manager.ApplicationManager;
import com.zallador.apigateway.core.serviceRegistry.listener.ServiceRegistryApiListener;
import com.zallador.pg.common.ExtendedSettingsUtils;
import com.zallador.pg.common.LogUtils;
import com.zallador.pg.config.ICreationHandler;
import com.zallador.pg.config.PGConfiguration;
import com.zallador.pg.exceptions.BadRequestException;
import com.zallador.pg.exceptions.EnforcementValidationException;
import com.zallador.pg.exceptions.GlobalPolicyException;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.logging.PGLogger;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.service.Service;

import java.util.LinkedList;
import java.util.List;

/**
 * Notification manager for API level operations. This is used to notify the status of various operations like API creation,
 * Update of API etc to other nodes in a cluster.
 *
 */
public class APINotificationManager extends AbstractNotificationSender {

    /**
     * Log entries are tagged with APIManager.class rather than this class.
     */
    private static final LogUtils log = new LogUtils(APIManager.class, ILoggerProvider.LoggingFacility.SERVICE_MANAGEMENT);
    private static final PGLogger logger = log.getLogger();

    public static final String BEAN_NAME = "apiNotificationManager";
    private static final String API_TRACING_ENABLED = "api_tracing_enabled";

    private APIGatewayEngine gatewayEngine;
    /**
     * May stay null, which the callOn methods treat as having no listeners; list order decides the
     * call order.
     */
    private List<GatewayEventListener<GatewayAPI>> listeners;

    public APINotificationManager() {
        super(NotifierType.API_MANAGER);
    }

    public void setGatewayEngine(APIGatewayEngine gatewayEngine) {
        this.gatewayEngine = gatewayEngine;
    }

    public APIGatewayEngine getGatewayEngine() {
        return gatewayEngine;
    }

    private List<GatewayEventListener<GatewayAPI>> getListeners() {
        return listeners;
    }

    public void setListeners(List<GatewayEventListener<GatewayAPI>> listeners) {
        this.listeners = listeners;
    }

    /**
     * Each listener's onCreate runs in list order, and an exception from one stops the remaining
     * listeners and reaches the caller.
     */
    public void callOnCreateListeners(GatewayAPI api) {
        if (getListeners() != null) {
            logger.traceString("callOnCreateListeners(): Calling create listeners");
            getListeners().stream().forEach((x) -> x.onCreate(api));
        }
    }

    public void callOnUpdateListeners(GatewayAPI newApi, GatewayAPI oldApi) {
        if (getListeners() != null) {
            logger.traceString("callOnUpdateListeners(): Calling update listeners");
            getListeners().stream().forEach((x) -> x.onUpdate(newApi, oldApi));
        }
    }

    /**
     * Listeners are torn down in the opposite order to creation, so for listeners A, B, C the
     * delete calls go to C, then B, then A.
     */
    public void callOnDeleteListeners(GatewayAPI api) {
        if (getListeners() != null) {
            logger.traceString("callOnDeleteListeners(): Calling delete listeners");
            Lists.reverse(getListeners()).stream().forEach((x) -> x.onDelete(api)); // call delete listeners in reverse order
        }
    }

    public void associateAPIwithApplications(Boolean retainApplications, String apiId, String versionedApiId)
            throws BadRequestException {

        // A null flag counts as true, so only an explicit FALSE skips linking the API to its
        // applications.
        boolean retainApplicationsLocal = (retainApplications == null) ? true : retainApplications;

        if (Boolean.TRUE.equals(retainApplicationsLocal)) {
            ApplicationManager applicationManager = (ApplicationManager) BeanConfigUtil.getInstance()
                    .getBean("applicationManager");
            applicationManager.associateAPIWithApplications(apiId, versionedApiId);
        }
    }

    public void unregisterAPI(String apiId) {
        ApplicationManager applicationManager = (ApplicationManager) BeanConfigUtil.getInstance()
                .getBean("applicationManager");
        applicationManager.unregisterAPI(apiId);
        logger.traceString(() -> "unregisterAPI(): Applications unregistered from API" + apiId);
    }

    @Override
    public void notifyCreate(NotifyData notifyData) {
        logger.traceString(() -> "notifyCreate(): cache for id: " + notifyData.getId());

        APIPolicyActionAssociationHandler associationHandler = (APIPolicyActionAssociationHandler) BeanConfigUtil
                .getInstance().getBean("apiPolicyActionsDependencyHandler");

        // Loads the API into the persistence manager so that the lookup below can read it from
        // there.
        gatewayEngine.getApiPersistenceManager().load(notifyData.getId());

        String apiId = notifyData.getId();
        BaseGatewayAPI<?> apiDuringNotification = getApiDuringNotification(apiId);

        if (apiDuringNotification != null) {
            logger.traceString(() -> "createApi(): Running Post create handler of API " + associationHandler.getClass());
            // Failures from the handler or the listeners are only traced, so a bad create on this
            // node is not passed back to whoever dispatched the notification.
            try {
                associationHandler.handlePostCreate(apiDuringNotification);
                callOnCreateListeners(apiDuringNotification);
            } catch (EnforcementValidationException ex) {
                logger.traceString(() -> ex.getErrorList().toString());
            } catch (Exception e) {
                logger.traceString(() -> "error" + e.getLocalizedMessage());
            }
        } else {
            logger.debugString("notifyCreate(): api id " + apiId + " not present");
        }
    }

    @Override
    public void notifyUpdate(NotifyData notifyData) {
        logger.traceString(() -> "notifyUpdate(): " + notifyData);

        // The old copy must be read before the unload and load that follow, otherwise the update
        // listeners could not be given the state from before the update.
        String apiId = notifyData.getId();

        // 1st to get oldAPI
        BaseGatewayAPI<?> oldAPI = getApiDuringNotification(apiId);

        // invalidate existing api cache through the persistence manager
        gatewayEngine.getApiPersistenceManager().unload(apiId);
        // force cache update
        gatewayEngine.getApiPersistenceManager().load(apiId);

        // get new api
        BaseGatewayAPI<?> api = getApiDuringNotification(apiId);

        APIPolicyActionAssociationHandler associationHandler = (APIPolicyActionAssociationHandler) BeanConfigUtil
                .getInstance().getBean("apiPolicyActionsDependencyHandler");

        logger.traceString(() -> "createApi(): Running Post create handler of API " + associationHandler.getClass());
        // Failures here are only traced, so the deployment step below still runs.
        try {
            associationHandler.handlePostCreate(api);
            callOnUpdateListeners(api, oldAPI);
        } catch (Exception e) {
            logger.traceString(() -> "error" + e.getLocalizedMessage());
        }
        // Uses the freshly loaded API; the method does nothing when that lookup returned null.
        deployUndeployForClusterNode(notifyData, api);

    }


    @Override
    public void notifyDelete(NotifyData notifyData) {
        logger.traceString(
                () -> "notifyDelete(): " + notifyData + ", apiPersistenceHandler: " + gatewayEngine.getApiPersistenceManager());
        String apiId = notifyData.getId();
        BaseGatewayAPI<?> api = (BaseGatewayAPI<?>) getApiDuringNotification(apiId);

        if (api != null) {
            // Listeners run while the API is still loaded; the unload then drops it, and the
            // service registry listener is told last using the copy held in this method.
            callOnDeleteListeners(api);
            gatewayEngine.getApiPersistenceManager().unload(notifyData.getId());

            ServiceRegistryApiListener listener = (ServiceRegistryApiListener) BeanConfigUtil.getInstance()
                    .getBean("serviceRegistryApiListener");
            listener.onDelete(api);
        } else {
            logger.debugString("notifyDelete(): api id " + apiId + " not present");
        }
    }

    /**
     * Gets the api to be used during notification handling, read from the api persistence manager.
     * @param apiId id of the api to get
     * @return api with given id to be used during notification
     */
    private BaseGatewayAPI<?> getApiDuringNotification(String apiId) {
        // The cast fails with ClassCastException if the stored entity is not a BaseGatewayAPI;
        // callers treat a null result as the API not being present.
        return (BaseGatewayAPI<?>) gatewayEngine.getApiPersistenceManager().getEntity(apiId);
    }

    /**
     * Performs the deployment, undeployment and tracing status change requested by a notification
     * on this cluster node.
     */
    private void deployUndeployForClusterNode(NotifyData notifyData, BaseGatewayAPI<?> api) {
        if (api != null) {
            // The three checks below are independent, so one notification can request deployment,
            // undeployment and a tracing change, and they are handled in that order.
            if (notifyData.isServiceDeployment()) {
                try {
                    if (api.isSoapAPI()) {
                        // SOAP APIs need a reference folder before deployment; the finally block
                        // removes it whether or not the deployment succeeded.
                        SOAPGatewayAPI.createReferenceFolder(api, logger);
                    }
                    logger.traceString(() -> "deployForClusterNode: " + notifyData.getId());
                    LinkedList<GatewayAPI> allVersion = api.getAllVersion(false);
                    // The latest and first activated version keys are taken from the full version
                    // list and passed to deployService.
                    String latestVersionKey = api.getLatestActivatedVersion(allVersion, true);
                    String firstVersionKey = api.getFirstActivatedVersion(allVersion, true);

                    // Hot deployment is used only when the setting is enabled and this node
                    // already runs a service for the API id, so a first deployment is never hot.
                    boolean serviceDeployed = gatewayEngine.getApiRuntimeManager().getService(api.getId()) != null;
                    gatewayEngine.getApiRuntimeManager().deployService(api, latestVersionKey, firstVersionKey,
                            ExtendedSettingsUtils.isHotDeploymentEnabled() && serviceDeployed, null);

                    ServiceRegistryApiListener listener = (ServiceRegistryApiListener) BeanConfigUtil.getInstance()
                            .getBean("serviceRegistryApiListener");
                    listener.onActivateApi(api);
                } catch (Exception e) {
                    // The error is logged and not rethrown, so the undeploy and tracing steps
                    // still run.
                    logger.errorStackTrace("exception during deployForClusterNode", e);
                } finally {
                    if (api.isSoapAPI()) {
                        // added for cleaning of referenced folder once deployment is done
                        SOAPGatewayAPI soapAPI = (SOAPGatewayAPI) api;
                        soapAPI.cleanReferencedFolder(logger);
                    }
                }
            }

            if (notifyData.isServiceUndeployment()) {
                try {
                    logger.traceString(() -> "undeployForClusterNode: " + notifyData.getId());
                    // The second argument is passed as true for undeployment requested by another
                    // node.
                    gatewayEngine.deactivateAPI(api, true);

                    ServiceRegistryApiListener listener = (ServiceRegistryApiListener) BeanConfigUtil.getInstance()
                            .getBean("serviceRegistryApiListener");
                    listener.onDeactivateApi(api);
                } catch (Exception e) {
                    logger.errorStackTrace("exception during undeployForClusterNode", e);
                }
            }

            // A present property signals a tracing change; only a value equal to Boolean.TRUE
            // enables tracing, and any other value, such as false, disables it.
            if (notifyData.getProperty(API_TRACING_ENABLED) != null) {
                boolean isTracingEnabled = Boolean.TRUE.equals(notifyData.getProperty(API_TRACING_ENABLED));
                logger.debugString(() -> "Setting tracingEnabled as " + isTracingEnabled + " for API " + api.getApiName() + " ("
                        + api.getId() + ")");
                Service service = gatewayEngine.getApiRuntimeManager().getService(api.getId());
                // Only applied when the API's service is running on this node; otherwise the flag
                // is ignored here.
                if (service != null) {
                    service.getGatewayAPI().setTracingEnabled(isTracingEnabled);
                }
            }

        }
    }

    /**
     * Sends a cluster notification asking the other nodes to deploy the given api.
     */
    public void sendDeployNotification(GatewayAPI api) {
        // Each send carries a single request, keyed by the API id, and the receiving node checks
        // it through isServiceDeployment.
        NotifyData notifyData = new NotifyData(getType(), api.getId());
        notifyData.setServiceDeployment();
        sendUpdateNotification(notifyData);
    }

    public void sendUndeployNotification(GatewayAPI api) {
        NotifyData notifyData = new NotifyData(getType(), api.getId());
        // Marks the notification so that isServiceUndeployment is true on the receiving side.
        notifyData.setServiceUndeployment();
        sendUpdateNotification(notifyData);
    }

    public void sendApiTracingStatusNotification(GatewayAPI api) {
        NotifyData notifyData = new NotifyData(getType(), api.getId());
        // The current tracing flag travels as a property; the receiver compares it with
        // Boolean.TRUE.
        notifyData.setProperty(API_TRACING_ENABLED, api.isTracingEnabled());
        sendUpdateNotification(notifyData);
    }
    
    /**
     * Handlers run in the order the configuration returns them; the first exception stops the loop
     * and propagates, so later handlers do not run.
     */
    public void runPreCreationHandlers(GatewayAPI api) throws Exception {
        PGConfiguration configuration = (PGConfiguration) BeanConfigUtil.getInstance().getBean("pgconfiguration");
        for (ICreationHandler handler : configuration.getCreationHandlers()) {
            Class<? extends ICreationHandler> handlerClass = (Class<? extends ICreationHandler>) handler.getClass();
            logger.traceString(() -> "createApi(): Running Pre create handler of API " + handlerClass);
            handler.handlePreCreate(api);
            logger.traceString(() -> "createApi(): Exeuction of Pre create handler of API " + handlerClass + " completed");
        }
    }
    
    public void runPostCreationHandlers(GatewayAPI api) throws Exception {
        PGConfiguration configuration = (PGConfiguration) BeanConfigUtil.getInstance().getBean("pgconfiguration");
        for (ICreationHandler handler : configuration.getCreationHandlers()) {
            logger.traceString(() -> "createApi(): Running Post create handler of API " + handler.getClass());
            try {
                handler.handlePostCreate(api);
            } catch (EnforcementValidationException ex) {
                logger.error("0001.9999", new Object[] { ex.getMessage() + "\n" + ex.getErrorList() });
                throw ex;
            } catch (GlobalPolicyException ex) {
                // an active API fails creation with the exception, for an inactive API the error is only logged
                if (api.getIsActive()) {
                    throw ex;
                } else {
                    logger.error("0002.0061", new Object[] { api.getApiName(), ex.getMessage() }, ex);
                }
            }
            logger.traceString(() -> "createApi(): Exeuction of Post create handler of API " + handler.getClass() + " completed");
        }
    }
    
    /**
     * Calls handleDelete, not the create hooks, on each configured handler in order; the first
     * failure stops the loop and propagates to the caller.
     */
    public void runAllCreationHandlers(GatewayAPI api) throws Exception {
        PGConfiguration configuration = (PGConfiguration) BeanConfigUtil.getInstance().getBean("pgconfiguration");
        for (ICreationHandler handler : configuration.getCreationHandlers()) {
            Class<? extends ICreationHandler> handlerClass = (Class<? extends ICreationHandler>) handler.getClass();
            logger.traceString(() -> "deleteApi(): Running Delete handler of API " + handlerClass);
            handler.handleDelete(api);
            logger.traceString(() -> "deleteApi(): Exeuction of Delete handler of API " + handlerClass + " completed");
        }
    }

}
