/*
 * Pushes policy action changes into the gateway runtime, but only for actions that
 * RuntimeHttpUtils.isLMTPolicy accepts and that have a parent policy. The parent policy's id is
 * looked up in the API-policy association store. If active APIs reference it, each API's runtime
 * service is resolved, and every policy holder in the action's tree is either engaged or
 * dismantled. Engaging registers scheduled policy infos under a scope key. Dismantling undeploys
 * that key and clears cached accumulators. If no API references the parent policy, the change goes
 * instead to the subscriptions of plans in active packages whose rate limit or quota policy is
 * that parent.
 */
package com.zallador.apigateway.runtime.provider.handlers;

import com.zallador.apigateway.api.model.GatewayAPI;
import com.zallador.apigateway.api.model.ServiceType;
import com.zallador.apigateway.api.model.application.Application;
import com.zallador.apigateway.api.model.policy.Policy;
import com.zallador.apigateway.api.model.policy.PolicyAction;
import com.zallador.apigateway.api.model.policy.PolicyScope;
import com.zallador.apigateway.packages.IPackageManager;
import com.zallador.apigateway.packages.Package;
import com.zallador.apigateway.packages.Plan;
import com.zallador.apigateway.packages.Quota;
import com.zallador.pg.api.IAPIManager;
import com.zallador.pg.config.ConfigProvider;
import com.zallador.pg.logging.provider.ILogger;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.logging.provider.ILoggingResources;
import com.zallador.pg.mediators.PgMenPolicyMediator;
import com.zallador.pg.pgmen.BasePgMenFactory;
import com.zallador.pg.pgmen.IPolicyActionRegistry;
import com.zallador.pg.pgmen.PolicyType;
import com.zallador.pg.pgmen.policy.IPolicyActionListeners;
import com.zallador.pg.pgmen.policy.config.ScheduledPolicyInfo;
import com.zallador.pg.policy.IPolicyHolder;
import com.zallador.pg.policy.PolicyUtil;
import com.zallador.pg.scope.PolicyAPIIndex;
import com.zallador.pg.service.IAPIPolicyAssociationStore;
import com.zallador.pg.service.IApiRuntimeManager;
import com.zallador.pg.service.IPackageRuntimeManager;
import com.zallador.pg.service.Service;
import com.zallador.pg.utils.CollectionUtils;
import com.zallador.pg.utils.RuntimeHttpUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class BaseLMTPolicyActionListener extends BasePolicyActionDeploymentHandler
        implements IPolicyActionListeners, IPolicyActionScopeHandler {

    /**
     * Hides the field of the same name in BasePolicyActionDeploymentHandler, so code in this class
     * logs under the SERVICE_MANAGEMENT facility while inherited methods such as log() keep the
     * parent's logger.
     */
    protected static final ILoggingResources LOG_RES = ConfigProvider.getInstance().getLoggingProvider()
            .getLoggingResources(BaseLMTPolicyActionListener.class, ILoggerProvider.LoggingFacility.SERVICE_MANAGEMENT);
    protected static final ILogger logger = LOG_RES.logger();

    public static final String API_THROTTLING = "throttle";
    public static final String MONITOR_SERVICE_LEVEL_AGREEMENT = "monitorSLA";
    /**
     * Template keys for policy actions; updateActiveSubscriptions compares against
     * MONITOR_SERVICE_PERFORMANCE to leave package subscriptions untouched for that key.
     */
    public static final String MONITOR_SERVICE_PERFORMANCE = "monitorServicePerformance";

    /**
     * Creation does no runtime work here; registration is reached through engagePolicyActions or
     * through the scope-handler loop of handleDeploy, which calls handlePolicyAction.
     */
    @Override
    public void onCreate(PolicyAction obj) {}

    /**
     * Ignores actions with no resolvable parent policy or that are not LMT; the same guard is
     * repeated in updateActivePackages and onDelete.
     */
    @Override
    public void onUpdate(PolicyAction newObj, PolicyAction oldObj) {
        Policy parentPolicy = PolicyUtil.getParentPolicy(newObj);
        if (parentPolicy == null || !RuntimeHttpUtils.isLMTPolicy(newObj)) {
            return;
        }
        handleLMT(newObj, oldObj, parentPolicy);
    }

    /**
     * Chooses one of two paths. With referencing APIs, the action is re-engaged on each of them
     * and oldObj plays no part. With no referencing APIs, only package subscriptions are updated,
     * with add set to true.
     */
    private void handleLMT(PolicyAction newObj, PolicyAction oldObj, Policy parentPolicy) {
        logger.trace("0002.8888", new Object[] { "Running LMT update for  policy action - " + newObj.getTemplateKey()
                + ", id - " + newObj.getId() });
        List<GatewayAPI> apiList = getAPIsFromPolicyAPIIndex(parentPolicy.getId());
        if (CollectionUtils.neitherNullNorEmpty(apiList)) {
            handleLMTForAPIs(newObj, apiList);
        }
        else {
            updateActiveSubscriptions(newObj, oldObj, parentPolicy, true);
        }
    }

    /*
     * Updates the subscriptions of active packages for a hot edited policy action
     */
    public void updateActivePackages(PolicyAction policyAction, PolicyAction oldPolicyAction) throws Exception {
        // Unlike onUpdate, this never consults the API index and goes straight to package
        // subscriptions, so a hot edit reaches packages even when APIs also reference the policy.
        Policy parentPolicy = PolicyUtil.getParentPolicy(policyAction);
        if (parentPolicy == null || !RuntimeHttpUtils.isLMTPolicy(policyAction)) {
            return;
        }
        updateActiveSubscriptions(policyAction, oldPolicyAction, parentPolicy, true);
    }

    /**
     * The add flag is passed unchanged down to IPackageRuntimeManager.handlePolicyAction; onDelete
     * passes false with a null old action, while the update paths pass true.
     */
    private void updateActiveSubscriptions(PolicyAction newObj, PolicyAction oldObj, Policy parentPolicy,
            boolean add) {
        if (MONITOR_SERVICE_PERFORMANCE.equals(newObj.getTemplateKey())) {
            return;
        }
        // Stops when PolicyUtil.comparePolicyActions returns true for the new and old action, so
        // no subscription is touched in that case.
        if (PolicyUtil.comparePolicyActions(newObj, oldObj)) {
            return;
        }
        logger.debugString(() -> "Getting all package");
        List<Package> all = this.getPackageManager().getAll(true);
        if (CollectionUtils.neitherNullNorEmpty(all)) {
            logger.debugString(() -> "Checking if this policy action belongs to any package ?");
            for (Package pack: all) {
                logger.debugString(() -> "Checking package - " + pack.getName());
                // Boolean.TRUE.equals treats a null active flag the same as false, so such
                // packages are skipped without unboxing.
                if (Boolean.TRUE.equals(pack.getActive())) {
                    logger.debugString(() -> "Package - " + pack.getName() + " is active. Getting the plans");
                    updatePlans(newObj, parentPolicy, add, pack);
                }
            }
        }
    }

    /**
     * Matches each plan of the package against the parent policy, either as its rate limit policy
     * or as its quota enforcement policy. A plan is handled at most once, and the rate limit
     * branch wins if both would match.
     */
    private void updatePlans(PolicyAction newObj, Policy parentPolicy, boolean add, Package pack) {
        Set<Plan> plans = this.getPackageManager().getPlans(pack.getId());
        if (CollectionUtils.neitherNullNorEmpty(plans)) {
            for (Plan plan: plans) {
                List<String> rateLimitPolicies = plan.getPolicies();
                Quota quota = plan.getQuota();
                // Only the first entry of the plan's policy list counts as its rate limit policy.
                // Example: with policies ["p1", "p2"], parent "p1" matches here, while parent "p2"
                // falls through to the quota check.
                if (CollectionUtils.neitherNullNorEmpty(rateLimitPolicies)
                        && rateLimitPolicies.get(0).equals(parentPolicy.getId())) {
                    logger.debugString(() -> "The parent policy belongs to package - " + pack.getName() + ", plan - "
                            + plan.getName() + ", and rate limit policy - " + parentPolicy.getId());
                    updatePlanPolicyAction(newObj, pack, plan, false, add);
                }
                else if (quota != null && parentPolicy.getId().equals(quota.getEnforcementPolicy())) {
                    logger.debugString(() -> "The parent policy belongs to package - " + pack.getName() + ", plan - "
                            + plan.getName() + ", and quota policy - " + parentPolicy.getId());
                    updatePlanPolicyAction(newObj, pack, plan, true, add);
                }
            }
        }
    }

    /**
     * Applies the action to every subscription of one package plan. The quota flag selects both
     * the runtime handling and the wording of the error message.
     */
    private void updatePlanPolicyAction(PolicyAction newObj, Package pack, Plan plan, boolean quota,
            boolean add) {
        List<Application> subscriptions = this.getPackageManager().getSubscriptions(pack.getId(), plan.getId());
        if (CollectionUtils.neitherNullNorEmpty(subscriptions)) {
            for (Application subscription: subscriptions) {
                try {
                    this.getPackageRunTimeManager().handlePolicyAction(pack, plan, subscription, newObj.getId(), quota,
                            add);
                }
                catch (Exception ex) {
                    String msg = "Error while hot editing " + (quota ? "quota" : "rate limit")
                            + " policy action for package -" + pack.getName() + ", plan - " + plan.getName()
                            + ", subscription - " + subscription.getName();
                    logger.errorString(() -> msg);
                    logger.debugStackTrace(() -> msg, ex);
                }
            }
        }
        else {
            logger.debugString(() -> "No Subscription available for package - " + pack.getName() + ", plan - "
                    + plan.getName());
        }
    }

    /**
     * Both managers are looked up by bean name on every call rather than cached; a bean of the
     * wrong type fails at the cast.
     */
    private IPackageRuntimeManager getPackageRunTimeManager() {
        return ((IPackageRuntimeManager) ConfigProvider.getInstance().getBeanProvider().getBean("packageDeploymentManager"));
    }

    private IPackageManager getPackageManager() {
        return (IPackageManager) ConfigProvider.getInstance().getBeanProvider().getBean("packageManager");
    }

    /**
     * Mirrors onUpdate. It dismantles the action on referencing APIs or, failing that, removes it
     * from package subscriptions by passing add set to false and no old action.
     */
    @Override
    public void onDelete(PolicyAction obj) {
        if (obj == null) {
            return;
        }
        logger.debugString(() -> "LMT on delete for policy action is called - " + obj.getId() + ", template Key - "
                + obj.getTemplateKey());
        Policy parentPolicy = PolicyUtil.getParentPolicy(obj);
        logger.debugString(() -> "Parent policy for policy action - " + obj.getId() + " is [ "
                + obj.getParentPolicyId() + "] available ? " + (parentPolicy != null));
        if (parentPolicy == null || !RuntimeHttpUtils.isLMTPolicy(obj)) {
            return;
        }
        logger.trace("0002.8888", new Object[] { "Running LMT delete for  policy action - " + obj.getTemplateKey()
                + ", id - " + obj.getId() });
        List<GatewayAPI> apiList = getAPIsFromPolicyAPIIndex(parentPolicy.getId());
        if (CollectionUtils.neitherNullNorEmpty(apiList)) {
            dismantleLMTForAPIs(obj, apiList);
        }
        else {
            updateActiveSubscriptions(obj, null, parentPolicy, false);
        }
    }

    /**
     * Resolves the API ids referenced by the parent policy's index into GatewayAPI objects. Ids
     * the API manager cannot resolve are dropped, and the result is an empty list, not null, when
     * the store has no index for the policy.
     */
    private List<GatewayAPI> getAPIsFromPolicyAPIIndex(String parentPolicyID) {
        List<GatewayAPI> apiList = new ArrayList<GatewayAPI>();
        IAPIPolicyAssociationStore store = (IAPIPolicyAssociationStore) ConfigProvider.getInstance().getBeanProvider()
                .getBean("apiPolicyAssociationStore");
        PolicyAPIIndex policyAPIIndex = store.getPolicyAPIIndex(parentPolicyID);
        if (policyAPIIndex != null) {
            List<String> apiIDs = policyAPIIndex.getReferences();
            IAPIManager apiManager = (IAPIManager) ConfigProvider.getInstance().getBeanProvider().getBean("apiManager");
            for (String apiID: apiIDs) {
                GatewayAPI api = apiManager.getApi(apiID);
                if (api != null) {
                    apiList.add(api);
                }
            }
        }
        return apiList;
    }

    /**
     * Loading does no runtime work in this listener.
     */
    @Override
    public void onLoad(PolicyAction obj) {}

    /**
     * Public entry points that skip the parent-policy checks of onUpdate and onDelete; the called
     * methods still return early for non-LMT actions.
     */
    public void engagePolicyActions(PolicyAction policyAction, List<GatewayAPI> apis) throws Exception {
        handleLMTForAPIs(policyAction, apis);
    }

    public void disEngagePolicyActions(PolicyAction policyAction, List<GatewayAPI> apis) throws Exception {
        dismantleLMTForAPIs(policyAction, apis);
    }

    /**
     * Scope-handler callback used by handleDeploy and by handleLMTForAPIs. A null key from
     * PolicyInfoRegisterUtil means nothing is registered for this resource.
     */
    @Override
    public void handlePolicyAction(Service service, PolicyAction policyAction, String resourceID, boolean isRestAPI,
            PolicyScope policyScope) {
        String key = PolicyInfoRegisterUtil.getKeyForPolicyAction(service, resourceID, policyScope);
        if (key != null) {
            createPolicyActionsAndAccumulator(service, policyAction, key, policyScope);
        }
    }

    /**
     * Engages the action on each API. APIs that are inactive or have no runtime service for their
     * type are skipped. For the rest, each policy holder in the stored tree for this action and
     * API gets its scope computed and is registered through handlePolicyAction.
     */
    private void handleLMTForAPIs(PolicyAction policyAction, List<GatewayAPI> apis) {
        if (!RuntimeHttpUtils.isLMTPolicy(policyAction)) {
            return;
        }
        logger.trace("0002.8888", new Object[] { "Running LMT engage for  apis - " + apis + "policy action - "
                + policyAction.getTemplateKey() + ", id - " + policyAction.getId() });
        IAPIPolicyAssociationStore store = (IAPIPolicyAssociationStore) ConfigProvider.getInstance().getBeanProvider()
                .getBean("apiPolicyAssociationStore");
        IAPIManager apiManager = (IAPIManager) ConfigProvider.getInstance().getBeanProvider().getBean("apiManager");
        IApiRuntimeManager runtimeServiceProvider = apiManager.getRuntimeServiceProvider();
        for (GatewayAPI api: apis) {
            if (api.getIsActive()) {
                ServiceType serviceType = ServiceType.fromString(api.getType());
                Service service = runtimeServiceProvider.getService(api.getId(), serviceType);
                if (service != null) {
                    // Marks the API as REST so getPolicyScope splits the holder's resource id into
                    // a path and an HTTP method.
                    boolean isRestAPI = ServiceType.REST == serviceType;
                    List<IPolicyHolder> treeForPolicyAction = store.getTreeForPolicyAction(policyAction.getId(),
                            api.getId());
                    for (IPolicyHolder holder: treeForPolicyAction) {
                        logger.trace("0002.8888", new Object[] { "Engaging LMT policy action id - "
                                + policyAction.getId() + ", for API - " + service.getApiName() + ", for method "
                                + holder.getIdentifier() });

                        PolicyScope policyScope = getPolicyScope(policyAction, service.getApiId(),
                                holder.getResourceID(), isRestAPI);
                        handlePolicyAction(service, policyAction, holder.getResourceID(), isRestAPI, policyScope);
                    }
                }
            }
        }
    }

    /**
     * Reverses handleLMTForAPIs, skipping the same APIs. For each holder it rebuilds the scope key
     * with the same inputs used at engage time, so the key passed to undeploymentProcessing
     * matches the one registered, and it drops the cached accumulator for this API and action.
     */
    private void dismantleLMTForAPIs(PolicyAction policyAction, List<GatewayAPI> apis) {
        if (!RuntimeHttpUtils.isLMTPolicy(policyAction)) {
            return;
        }
        logger.trace("0002.8888", new Object[] { "Running LMT disengage for  apis - " + apis + "policy action - "
                + policyAction.getTemplateKey() + ", id - " + policyAction.getId() });
        IAPIPolicyAssociationStore store = (IAPIPolicyAssociationStore) ConfigProvider.getInstance().getBeanProvider()
                .getBean("apiPolicyAssociationStore");
        IAPIManager apiManager = (IAPIManager) ConfigProvider.getInstance().getBeanProvider().getBean("apiManager");
        IApiRuntimeManager runtimeServiceProvider = apiManager.getRuntimeServiceProvider();
        for (GatewayAPI api: apis) {
            if (api.getIsActive()) {
                ServiceType serviceType = ServiceType.fromString(api.getType());
                Service service = runtimeServiceProvider.getService(api.getId(), serviceType);
                if (service != null) {
                    logger.trace("0002.8888", new Object[] { "Dismantling LMT policy action id - "
                            + policyAction.getId() + ", for API - " + service.getApiName() });
                    boolean isRestAPI = (ServiceType.REST == serviceType);
                    List<IPolicyHolder> treeForPolicyAction = store.getTreeForPolicyAction(policyAction.getId(),
                            api.getId());
                    for (IPolicyHolder holder: treeForPolicyAction) {
                        String resourceID = holder.getResourceID();
                        PolicyScope policyScope = getPolicyScope(policyAction, service.getApiId(), resourceID,
                                isRestAPI);

                        // Remove policy scope from the policy action registry
                        getPolicyActionRegistry().undeploymentProcessing(
                                PolicyInfoRegisterUtil.getKeyForPolicyAction(service, resourceID, policyScope));
                        // Remove the accumulator from cache
                        PolicyInfoRegisterUtil.removeFromCache(service.getApiId(), policyAction.getId());
                    }
                }
            }
        }
    }

    /**
     * Protected hook returning the registry shared through BasePgMenFactory; dismantleLMTForAPIs
     * reaches the registry only through this method, so a subclass can supply another.
     */
    protected IPolicyActionRegistry getPolicyActionRegistry() {
        return BasePgMenFactory.getRegistry();
    }

    /**
     * Registers every scheduled policy info of the action's mediator under the scope key. If no
     * mediator exists for the action id, it throws an IllegalArgumentException, which handleDeploy
     * catches and turns into a false result. The key is recorded in the service's enforced scopes
     * even when the mediator has no policy infos, so handleUndeploy can later remove it.
     */
    private void createPolicyActionsAndAccumulator(Service service, PolicyAction action, String scopeKey,
            PolicyScope scope) {
        GatewayAPI api = service.getGatewayAPI();

        PgMenPolicyMediator pgmenPolicy = PolicyInfoRegisterUtil.getPgMenPolicyMediator(action.getId());
        if (pgmenPolicy == null) {
            logger.errorString(
                    () -> "PG men policy not found for policy action id - " + action.getId() + " to register policy");
            throw new IllegalArgumentException();
        }
        List<ScheduledPolicyInfo> policyInfos = null;
        policyInfos = pgmenPolicy.getPolicyInfos();
        if (policyInfos != null) {
            for (ScheduledPolicyInfo nextSchedInfo: policyInfos) {
                PolicyType policyType = nextSchedInfo.getPolicyInfo().getPolicyType();
                // The service's aggregate-policy flag is set on the first SlaAlert or MonitorAlert
                // info and is never cleared here.
                if (!service.isAggregatePolicyPresent()
                        && (policyType == PolicyType.SlaAlert || policyType == PolicyType.MonitorAlert)) {
                    service.setAggregatePolicyPresent(true);
                }
                registerPolicy(api.getApiName(), api.getId(), nextSchedInfo, scope, scopeKey, action);
            }
        }
        // update service to know that "scopeKey" was configured
        addToList(scopeKey, service.getEnforcedScopes());
    }

    /**
     * Delegates to the register implementation that PolicyInfoRegisterUtil picks for this policy
     * info, passing the API name and API id as the service name and key.
     */
    private void registerPolicy(String inSvcName, String inSvcKey, ScheduledPolicyInfo inSchedInfo, PolicyScope scope,
            String scopeKey, PolicyAction action) {
        logger.traceString(() -> "Registering the policy action for API - " + inSvcKey);
        PolicyInfoRegister policyInfoRegister = PolicyInfoRegisterUtil
                .getPolicyInfoRegisterImpl(inSchedInfo.getPolicyInfo());
        policyInfoRegister.registerPolicy(inSchedInfo, inSvcName, inSvcKey, scope, scopeKey, action);
    }

}
