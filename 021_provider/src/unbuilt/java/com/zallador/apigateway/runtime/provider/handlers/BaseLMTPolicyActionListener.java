/*
 * Keeps the runtime registrations of LMT-type policy actions in step when such an action is
 * updated or deleted. It first looks up the APIs whose index entry references the action's parent
 * policy. If there are any, it walks each active API's runtime service and each policy holder
 * stored for the action, builds a scope key, and then either registers the mediator's scheduled
 * policy infos under that key or undeploys it. If no API references the policy, it falls back to
 * active packages, finds plans tied to the parent policy as rate limit or quota, and passes the
 * action to each subscription through the package runtime manager. Collaborators are looked up as
 * named beans from ConfigProvider on each call, so the instance holds no state beyond the static
 * logger.
 */
package com.zallador.apigateway.runtime.provider.handlers;

import com.zallador.apigateway.api.model.GatewayAPI;
import com.zallador.apigateway.api.model.ServiceType;
import com.zallador.apigateway.api.model.application.Application;
import com.zallador.apigateway.api.model.policy.Policy;
import com.zallador.apigateway.api.model.policy.PolicyAction;
import com.zallador.apigateway.api.model.policy.PolicyScope;
import com.zallador.apigateway.packages.IPackageManager;
import com.zallador.apigateway.packages.Plan;
import com.zallador.apigateway.packages.Quota;
import com.zallador.apigateway.runtime.provider.policy.RuntimePolicyAction;
import com.zallador.apigateway.runtime.provider.policy.SynapseDelegator;
import com.zallador.pg.api.IAPIManager;
import com.zallador.pg.config.ConfigProvider;
import com.zallador.pg.logging.provider.ILogger;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.logging.provider.ILoggingResources;
import com.zallador.pg.mediators.PgMenPolicyMediator;
import com.zallador.pg.pgmen.BasePgMenFactory;
import com.zallador.pg.pgmen.EventPolicyInfo;
import com.zallador.pg.pgmen.IPolicyActionRegistry;
import com.zallador.pg.pgmen.IPolicyInfo;
import com.zallador.pg.pgmen.PolicyType;
import com.zallador.pg.pgmen.RawEventPolicyInfo;
import com.zallador.pg.pgmen.Schedule;
import com.zallador.pg.pgmen.ScopedEventPolicyInfo;
import com.zallador.pg.pgmen.config.BaseConfigManager;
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

import org.apache.synapse.mediators.AbstractListMediator;

/**
 * Listener for LMT template type policies.
 */
public class BaseLMTPolicyActionListener extends BasePolicyActionDeploymentHandler
        implements IPolicyActionListeners, IPolicyActionScopeHandler {

    /**
     * Resolved once, when the class loads, from ConfigProvider's logging provider under the
     * service-management facility, so the logging provider has to be reachable at that point.
     */
    protected static final ILoggingResources LOG_RES = ConfigProvider.getInstance().getLoggingProvider()
            .getLoggingResources(BaseLMTPolicyActionListener.class, ILoggerProvider.LoggingFacility.SERVICE_MANAGEMENT);
    protected static final ILogger logger = LOG_RES.logger();

    /**
     * Template keys compared with PolicyAction.getTemplateKey(): "throttle" makes getMediator
     * unwrap a list mediator, and "monitorServicePerformance" actions are never passed to
     * packages.
     */
    public static final String API_THROTTLING = "throttle";
    public static final String MONITOR_SERVICE_LEVEL_AGREEMENT = "monitorSLA";
    public static final String MONITOR_SERVICE_PERFORMANCE = "monitorServicePerformance";

    @Override
    public void onCreate(PolicyAction obj) {
        // nothing to do
    }

    /**
     * Does nothing unless the action has a parent policy and is an LMT policy. When APIs reference
     * the parent policy, the new action is engaged again on them. Otherwise it goes to package
     * subscriptions with add=true, and that step is skipped when comparePolicyActions reports the
     * new and old actions equal.
     */
    @Override
    public void onUpdate(PolicyAction newObj, PolicyAction oldObj) {
        Policy parentPolicy = PolicyUtil.getParentPolicy(newObj);
        if (parentPolicy == null || !RuntimeHttpUtils.isLMTPolicy(newObj)) {
            return;
        }
        logger.trace("0002.8888",
                new Object[]{"Running LMT update for  policy action - " + newObj.getTemplateKey() + ", id - " + newObj.getId()});
        // An empty list, rather than null, tells this method that no API uses the policy, which
        // selects the package branch.
        List<GatewayAPI> apiList = getAPIsFromPolicyAPIIndex(parentPolicy.getId());
        if (CollectionUtils.neitherNullNorEmpty(apiList)) {
           handleLMTForAPIs(newObj,apiList);
        } else {
            updateActiveSubscriptions(newObj, oldObj, parentPolicy, true);
        }
    }

    /**
     * Package-only form of onUpdate: it applies the same parent-policy and LMT guards, then goes
     * straight to the subscription path without consulting the API index.
     */
    public void updateActivePackages(PolicyAction policyAction, PolicyAction oldPolicyAction) throws Exception {
        Policy parentPolicy = PolicyUtil.getParentPolicy(policyAction);
        if (parentPolicy == null || !RuntimeHttpUtils.isLMTPolicy(policyAction)) {
            return;
        }
        updateActiveSubscriptions(policyAction, oldPolicyAction, parentPolicy, true);
    }

    /**
     * Scans every package returned by getAll(true) and updates the plans of active ones; the add
     * flag is passed down unchanged, so the same walk serves both update (true) and delete
     * (false).
     */
    private void updateActiveSubscriptions(PolicyAction newObj, PolicyAction oldObj, Policy parentPolicy, boolean add) {
        if (MONITOR_SERVICE_PERFORMANCE.equals(newObj.getTemplateKey())) {
            return;
        }
        if (PolicyUtil.comparePolicyActions(newObj, oldObj)) {
            return;
        }
        logger.debugString(() -> "Getting all package");
        List<com.zallador.apigateway.packages.Package> all = getPackageManager().getAll(true);
        if (CollectionUtils.neitherNullNorEmpty(all)) {
            logger.debugString(() -> "Checking if this policy action belongs to any package ?");
            for (com.zallador.apigateway.packages.Package pack : all) {
                logger.debugString(() -> "Checking package - " + pack.getName());
                // Boolean.TRUE.equals treats a null active flag as inactive instead of failing on
                // unboxing.
                if (Boolean.TRUE.equals(pack.getActive())) {
                    logger.debugString(() -> "Package - " + pack.getName() + " is active. Getting the plans");
                    updatePlans(newObj, parentPolicy, add, pack);
                }
            }
        }
    }

    /**
     * A plan matches as rate limit only when the parent policy id equals the first entry of its
     * policy list; otherwise it matches as quota when it equals the quota's enforcement policy.
     * Because of the else-if, a plan matching both is handled only as rate limit. Example:
     * policies ["p1","p2"], parent "p2", enforcement "p2" takes the quota branch with quota=true.
     */
    private void updatePlans(PolicyAction newObj, Policy parentPolicy, boolean add, com.zallador.apigateway.packages.Package pack) {
        Set<Plan> plans = getPackageManager().getPlans(pack.getId());
        if (CollectionUtils.neitherNullNorEmpty(plans)) {
            for (Plan plan : plans) {
                List<String> rateLimitPolicies = plan.getPolicies();
                Quota quota = plan.getQuota();
                if (CollectionUtils.neitherNullNorEmpty(rateLimitPolicies) && rateLimitPolicies.get(0).equals(parentPolicy.getId())) {
                    logger.debugString(() -> "The parent policy belongs to package - " + pack.getName() + ", plan - " + plan.getName() + ", and rate limit policy - " + parentPolicy.getId());
                    updatePlanPolicyAction(newObj, pack, plan, false, add);
                } else if (quota != null && parentPolicy.getId().equals(quota.getEnforcementPolicy())) {
                    logger.debugString(() -> "The parent policy belongs to package - " + pack.getName() + ", plan - " + plan.getName() + ", and quota policy - " + parentPolicy.getId());
                    updatePlanPolicyAction(newObj, pack, plan, true, add);
                }
            }
        }
    }

    /**
     * Passes the action id to the runtime manager once per subscription of the plan, with the
     * quota flag choosing quota or rate-limit handling and the add flag choosing engage or remove.
     */
    private void updatePlanPolicyAction(PolicyAction newObj, com.zallador.apigateway.packages.Package pack, Plan plan, boolean quota, boolean add) {
        List<Application> subscriptions = getPackageManager().getSubscriptions(pack.getId(), plan.getId());
        if (CollectionUtils.neitherNullNorEmpty(subscriptions)) {
            for (Application subscription : subscriptions) {
                try {
                    getPackageRunTimeManager().handlePolicyAction(pack, plan, subscription, newObj.getId(), quota, add);
                } catch (Exception ex) {
                    String msg = "Error while hot editing " + (quota ? "quota" : "rate limit") + " policy action for package -" + pack.getName() + ", plan - " + plan.getName() + ", subscription - " + subscription.getName();
                    logger.errorString(() -> msg);
                    logger.debugStackTrace(() -> msg, ex);
                }
            }
        } else {
            logger.debugString(() -> "No Subscription available for package - " + pack.getName() + ", plan - " + plan.getName());
        }
    }

    /**
     * Looked up by bean name on every call; if the bean has another type, the cast throws
     * ClassCastException.
     */
    private IPackageRuntimeManager getPackageRunTimeManager() {
        return (IPackageRuntimeManager) ConfigProvider.getInstance()
                .getBeanProvider().getBean("packageDeploymentManager");
    }

    private IPackageManager getPackageManager() {
        return (IPackageManager) ConfigProvider.getInstance()
                .getBeanProvider().getBean("packageManager");
    }

    /**
     * A null action is ignored. After the same parent and LMT guards as onUpdate, the scope keys
     * on referencing APIs are undeployed, or, with no such APIs, package subscriptions are told to
     * remove the action (add=false, no old action).
     */
    @Override
    public void onDelete(PolicyAction obj) {
        if (obj == null) {
            return;
        }

        logger.debugString(() -> "LMT on delete for policy action is called - " + obj.getId() + ", template Key - " + obj.getTemplateKey());
        final Policy parentPolicy = PolicyUtil.getParentPolicy(obj);
        logger.debugString(() -> "Parent policy for policy action - " + obj.getId() + " is [ " + obj.getParentPolicyId() + "] available ? " + (parentPolicy != null));
        if (parentPolicy == null || !RuntimeHttpUtils.isLMTPolicy(obj)) {
            return;
        }

        logger.trace("0002.8888",
                new Object[]{"Running LMT delete for  policy action - " + obj.getTemplateKey() + ", id - " + obj.getId()});

        List<GatewayAPI> apiList = getAPIsFromPolicyAPIIndex(parentPolicy.getId());
        if (CollectionUtils.neitherNullNorEmpty(apiList)) {
            dismantleLMTForAPIs(obj, apiList);
        } else {
            updateActiveSubscriptions(obj, null, parentPolicy, false);
        }
    }

    /**
     * Maps the API ids in the parent policy's index entry to GatewayAPI objects and drops ids the
     * API manager does not return. A missing index entry yields an empty list, never null, so
     * callers can test it with neitherNullNorEmpty.
     */
    private List<GatewayAPI> getAPIsFromPolicyAPIIndex(String parentPolicyID) {
        List<GatewayAPI> apiList = new ArrayList<>();
        IAPIPolicyAssociationStore store = (IAPIPolicyAssociationStore) ConfigProvider.getInstance()
                .getBeanProvider().getBean("apiPolicyAssociationStore");
        PolicyAPIIndex policyAPIIndex = store.getPolicyAPIIndex(parentPolicyID);
        if ( policyAPIIndex != null) {
            List<String> apiIDs = policyAPIIndex.getReferences();
            IAPIManager apiManager = (IAPIManager) ConfigProvider.getInstance()
                    .getBeanProvider().getBean("apiManager");
            for (String apiID : apiIDs) {
                GatewayAPI api = apiManager.getApi(apiID);
                if (api != null) {
                    apiList.add(api);
                }
            }
        }
        return apiList;
    }

    @Override
    public void onLoad(PolicyAction obj) {
        // nothing to do
    }

    /**
     * Public entry points for callers that already hold the API list; they skip the index lookup
     * and reuse the same engage and teardown loops.
     */
    public void engagePolicyActions(PolicyAction policyAction, List<GatewayAPI> apis) throws Exception {
        handleLMTForAPIs(policyAction,apis);
    }

    public void disEngagePolicyActions(PolicyAction policyAction, List<GatewayAPI> apis) throws Exception {
        dismantleLMTForAPIs(policyAction, apis);
    }

    /**
     * A null key, from a null or unmatched scope, means nothing is registered for this resource.
     */
    @Override
    public void handlePolicyAction(Service service, PolicyAction policyAction, String resourceID,
                                   boolean isRestAPI, PolicyScope policyScope) {
        String key = getKeyForPolicyAction(service, resourceID, isRestAPI, policyScope);
        if (key != null) {
            createPolicyActionsAndAccumulator(service, policyAction, key, policyScope);
        }
    }

    /**
     * For each active API that has a runtime service, it reads the policy holders stored for this
     * action and API and registers the action once per holder under a key built from the holder's
     * resource id and scope. Non-LMT actions, inactive APIs and APIs with no runtime service are
     * skipped.
     */
    private void handleLMTForAPIs(PolicyAction policyAction, List<GatewayAPI> apis) {
        if (!RuntimeHttpUtils.isLMTPolicy(policyAction)) {
            return;
        }
        logger.trace("0002.8888",
                new Object[]{"Running LMT engage for  apis - " + apis + "policy action - " + policyAction.getTemplateKey() + ", id - " + policyAction.getId()});
        IAPIPolicyAssociationStore store = (IAPIPolicyAssociationStore) ConfigProvider.getInstance()
                .getBeanProvider().getBean("apiPolicyAssociationStore");
        IAPIManager apiManager = (IAPIManager) ConfigProvider.getInstance()
                .getBeanProvider().getBean("apiManager");
        IApiRuntimeManager runtimeServiceProvider = apiManager.getRuntimeServiceProvider();
        for (GatewayAPI api : apis) {
            if (!api.getIsActive()) {
                continue;
            }
            ServiceType serviceType = ServiceType.fromString(api.getType());
            Service service = runtimeServiceProvider.getService(api.getId(), serviceType);
            if (service == null) {
                continue;
            }
            // Only the REST service type counts as REST; every other type is passed on as false.
            boolean isRestAPI = ServiceType.REST == serviceType;
            List<IPolicyHolder> treeForPolicyAction = store.getTreeForPolicyAction(policyAction.getId(), api.getId());
            for (IPolicyHolder holder : treeForPolicyAction) {
                logger.trace("0002.8888",
                        new Object[]{"Engaging LMT policy action id - " + policyAction.getId() + ", for API - " + service.getApiName() + ", for method " + holder.getIdentifier()});
                PolicyScope policyScope = getPolicyScope(policyAction, service.getApiId(), holder.getResourceID(), isRestAPI);
                handlePolicyAction(service, policyAction, holder.getResourceID(), isRestAPI, policyScope);
            }
        }
    }

    /**
     * Mirrors handleLMTForAPIs with the same filters and the same getPolicyScope and
     * getKeyForPolicyAction calls, so for unchanged holders each key undeployed here is the key
     * that engagement registered.
     */
    private void dismantleLMTForAPIs(PolicyAction policyAction, List<GatewayAPI> apis) {
        if (!RuntimeHttpUtils.isLMTPolicy(policyAction)) {
            return;
        }
        logger.trace("0002.8888",
                new Object[]{"Running LMT disengage for  apis - " + apis + "policy action - " + policyAction.getTemplateKey() + ", id - " + policyAction.getId()});
        IAPIPolicyAssociationStore store = (IAPIPolicyAssociationStore) ConfigProvider.getInstance()
                .getBeanProvider().getBean("apiPolicyAssociationStore");
        IAPIManager apiManager = (IAPIManager) ConfigProvider.getInstance()
                .getBeanProvider().getBean("apiManager");
        IApiRuntimeManager runtimeServiceProvider = apiManager.getRuntimeServiceProvider();
        for (GatewayAPI api : apis) {
            if (!api.getIsActive()) {
                continue;
            }
            ServiceType serviceType = ServiceType.fromString(api.getType());
            Service service = runtimeServiceProvider.getService(api.getId(), serviceType);
            if (service == null) {
                continue;
            }
            logger.trace("0002.8888",
                    new Object[]{"Dismantling LMT policy action id - " + policyAction.getId() + ", for API - " + service.getApiName()});
            boolean isRestAPI = ServiceType.REST == serviceType;
            List<IPolicyHolder> treeForPolicyAction = store.getTreeForPolicyAction(policyAction.getId(), api.getId());
            for (IPolicyHolder holder : treeForPolicyAction) {
                String resourceID = "";
                resourceID = holder.getResourceID();
                PolicyScope policyScope = getPolicyScope(policyAction, service.getApiId(), resourceID, isRestAPI);
                getPolicyActionRegistry().undeploymentProcessing(
                        getKeyForPolicyAction(service, resourceID, isRestAPI, policyScope));
            }
        }
    }

    /**
     * Protected, so a subclass can supply the registry from somewhere other than BasePgMenFactory.
     */
    protected IPolicyActionRegistry getPolicyActionRegistry() {
        return BasePgMenFactory.getRegistry();
    }

    /**
     * Prepares the policy action for the given service.
     *
     * @param service The service to create policy actions
     */
    private void createPolicyActionsAndAccumulator(Service service, PolicyAction action, String scopeKey, PolicyScope scope) {

        // Unwraps the policy mediator from the runtime action's Synapse delegate and registers
        // each of its scheduled policy infos under the scope key. Afterwards the key is added to
        // the service's enforced scopes, which happens even when the mediator returns no infos.
        GatewayAPI api = service.getGatewayAPI();
        RuntimePolicyAction runtimePolicyAction = getRuntimePolicyAction(action);
        String templateKey = runtimePolicyAction.getPolicyTemplateKey();

        SynapseDelegator m = (SynapseDelegator) runtimePolicyAction.getDelegate();
        log("handleDeploy() SynapseDelegator: " + m);

        PgMenPolicyMediator pgmenPolicy = getMediator(m ,templateKey);

        List<ScheduledPolicyInfo> policyInfos = null;
        policyInfos = pgmenPolicy.getPolicyInfos();

        if (policyInfos != null) {
            for (ScheduledPolicyInfo nextSchedInfo : policyInfos) {
                PolicyType policyType = nextSchedInfo.getPolicyInfo().getPolicyType();
                // An SLA or monitor alert sets the service's aggregate flag, and once it is set,
                // later infos leave it unchanged.
                if (!service.isAggregatePolicyPresent() && (policyType == PolicyType.SlaAlert || policyType == PolicyType.MonitorAlert)) {
                    service.setAggregatePolicyPresent(true);
                }
                registerPolicy(api.getApiName(), api.getId(), nextSchedInfo, scope, scopeKey, action);
            }
        }
        addToList(scopeKey, service.getEnforcedScopes());
    }

    /**
     * Converts the given policy into the IPolicyInfo object and adds it to the
     * registry.
     */
    private void registerPolicy(String inSvcName, String inSvcKey, ScheduledPolicyInfo inSchedInfo, PolicyScope scope, String scopeKey, PolicyAction action) {
        // Each info is registered. A service-scoped info that is also an aggregated event is
        // registered a second time as a policy action with its schedule, so that it runs on that
        // schedule.
        IPolicyInfo policyInfo = getIPolicyInfo(inSchedInfo, inSvcName, inSvcKey, scope, scopeKey, action);
        IPolicyActionRegistry registry = getPolicyActionRegistry();
        registry.registerPolicy(policyInfo);
        if (inSchedInfo.getPolicyInfo().getScope() == com.zallador.pg.pgmen.PolicyScope.Service
                && inSchedInfo.isAggregatedEvent()) {
            Schedule sched = inSchedInfo.getSchedule();
            registry.registerPolicyAction(policyInfo, sched);
        }
    }

    /**
     * Builds the registry key for one resource. With api id "a1" and resource "r1": GLOBAL gives
     * "global_a1_r1", METHOD and OPERATION give "a1_r1", RESOURCE gives "a1_" plus the path that
     * BaseConfigManager extracts from the resource id, and SERVICE gives "a1" with no resource
     * part. A null scope, or any other scope value, returns null.
     */
    protected String getKeyForPolicyAction(Service service, String resourceID, boolean isRestAPI, PolicyScope policyScope) {
        String returnString = null;
        if (policyScope != null) {
            switch (policyScope) {
                case GLOBAL:
                    returnString = "global_" + service.getApiId() + "_" + resourceID;
                    break;
                case METHOD:
                    returnString = service.getApiId() + "_" + resourceID;
                    break;
                case OPERATION:
                    returnString = service.getApiId() + "_" + resourceID;
                    break;
                case RESOURCE:
                    String resourcePath = BaseConfigManager.getResourceFromScopeKey(resourceID);
                    returnString = service.getApiId() + "_" + resourcePath;
                    break;
                case SERVICE:
                    returnString = service.getApiId();
                    break;
                default:
                    break;
            }
        }
        return returnString;
    }

    /**
     * Takes ScheduledPolicyInfo object and converts it to IPolicyInfo by
     * setting service details and scopes.
     *
     * @param inSchedInfo The scheduled policy details.
     * @param inSvcKey    The service key.
     * @param inSvcName   The service name.
     * @return The IPolicyInfo.
     */
    private IPolicyInfo getIPolicyInfo(ScheduledPolicyInfo inSchedInfo, String inSvcName, String inSvcKey,
                                       PolicyScope scope, String scopeKey, PolicyAction policyAction) {
        // A raw event info is wrapped in a ScopedEventPolicyInfo that carries the API id and name,
        // the scope level and key, and the interval settings copied from the raw info. Any other
        // info is returned as it is, without scope data.
        IPolicyInfo policyInfo = inSchedInfo.getPolicyInfo();
        if (policyInfo instanceof RawEventPolicyInfo) {

            ScopedEventPolicyInfo scopedPolicyInfo = new ScopedEventPolicyInfo(
                    policyInfo.getName(), inSvcName,
                    policyInfo.getPolicyType(),
                    (EventPolicyInfo) policyInfo);
            scopedPolicyInfo.setApiId(inSvcKey);
            scopedPolicyInfo.setApiName(inSvcName);
            //Scopes
            scopedPolicyInfo.setScopeLevel(scope);
            scopedPolicyInfo.setScopeKey(scopeKey);
            scopedPolicyInfo.setIntervalUnit(policyInfo.getIntervalUnit());
            scopedPolicyInfo.setActualInterval(policyInfo.getActualInterval());
            // The parent policy key stays unset when the action has no parent id.
            if(policyAction.getParentPolicyId() != null) {
                scopedPolicyInfo.setParentPolicyKey(policyAction.getParentPolicyId());
            }
            return scopedPolicyInfo;

        }
        return policyInfo;
    }

    /**
     * For the throttle template, the delegate's mediator is a list mediator and the policy
     * mediator is its first child. For any other template, the delegate's mediator is cast
     * directly, and a different shape fails with ClassCastException.
     */
    private PgMenPolicyMediator getMediator(SynapseDelegator m ,String templateKey) {
        PgMenPolicyMediator pgmenPolicy;
        if(API_THROTTLING.equals(templateKey)){
            AbstractListMediator t = (AbstractListMediator) (m.getMediator());
            pgmenPolicy = (PgMenPolicyMediator) t.getChild(0);
        } else {
            pgmenPolicy = (PgMenPolicyMediator) (m.getMediator());
        }
        return pgmenPolicy;
    }
}
