/*
 * Attaches deployed policy actions to a policy holder's in, out and fault sequences and detaches
 * them again, updating a service's flags and two policy caches along the way.
 * handlePolicyEnforcements resolves each action through the runtime policy manager bean and
 * associates it at every stage its parent policy lists. It then re-adds request-payload and
 * response processing policies in scope order. Finally it dismantles any enforcement left in the
 * holder's sequences that was not in the passed list. State is shared through named beans from
 * ConfigProvider and through caches from CacheManager, keyed by the holder identifier.
 */
package com.zallador.apigateway.runtime.provider.service.manager;

import com.zallador.apigateway.api.model.Enforcement;
import com.zallador.apigateway.api.model.PolicyEnforcements;
import com.zallador.apigateway.api.model.policy.Policy;
import com.zallador.apigateway.api.model.policy.PolicyAction;
import com.zallador.apigateway.runtime.provider.manager.APIDeploymentManager;
import com.zallador.apigateway.runtime.provider.policy.PolicySequenceFactory;
import com.zallador.apigateway.runtime.provider.policy.RuntimePolicyAction;
import com.zallador.apigateway.runtime.provider.policy.factory.ProxyPolicyCreator;
import com.zallador.apigateway.runtime.provider.service.AbstractService;
import com.zallador.pg.cache.APIGatewayCaches;
import com.zallador.pg.cache.CacheManager;
import com.zallador.pg.cache.CacheType;
import com.zallador.pg.cache.ICacheList;
import com.zallador.pg.config.ConfigProvider;
import com.zallador.pg.exceptions.EffectivePolicyException;
import com.zallador.pg.logging.provider.ILogger;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.logging.provider.ILoggingResources;
import com.zallador.pg.policy.IAssociationCallback;
import com.zallador.pg.policy.IPolicy;
import com.zallador.pg.policy.IPolicyHolder;
import com.zallador.pg.policy.IPolicySequence;
import com.zallador.pg.policy.IRuntimePolicyManager;
import com.zallador.pg.policy.PolicyDelegatorTypes;
import com.zallador.pg.policy.PolicyObjectProvider;
import com.zallador.pg.policy.PolicyUtil;
import com.zallador.pg.service.IAPIPolicyAssociationStore;
import com.zallador.pg.service.Service;
import com.zallador.pg.service.ServiceManager;
import com.zallador.pg.utils.CollectionUtils;
import com.zallador.pg.utils.RuntimeHttpUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

/**
 * Abstract, so concrete service managers extend it and call these protected helpers with their own
 * holder and service objects.
 */
public abstract class AbstractServiceManager implements ServiceManager {

    /**
     * Stage key whose policies are reordered by scope; compared case-insensitively.
     */
    public static final String REQUEST_PAYLOAD_PROCESSING = "requestPayloadProcessing";
    public static final String RESPONSE_PROCESSING = "responseProcessing";

    /**
     * Template key compared case-insensitively with action.getTemplateKey() to pick the
     * log-invocation cache handling.
     */
    private static final String STR_LOG_INVOCATION = "loginvocation";

	/**
	 * Template key compared case-insensitively with action.getTemplateKey() to pick the throttling
	 * cache handling.
	 */
	private static final String API_THROTTLING = "throttle";

	/**
	 * Logging resources are looked up with APIDeploymentManager.class, so output from this class
	 * is filed under that class's category.
	 */
	protected static final ILoggingResources LOG_RES = ConfigProvider.getInstance().getLoggingProvider().getLoggingResources(APIDeploymentManager.class, ILoggerProvider.LoggingFacility.SERVICE_MANAGEMENT);
	protected static final ILogger logger = LOG_RES.logger();
	/**
	 * Read once when the class loads, so it does not follow later changes to the trace level.
	 */
	protected static final boolean isTrace = logger.isTraceEnabled();

	/**
	 * The bean is looked up by name on every call rather than held in a field.
	 */
	protected IRuntimePolicyManager getRuntimePolicyManager() {
		return (IRuntimePolicyManager) ConfigProvider.getInstance().getBeanProvider().getBean("runtimePolicyManager");
	}

	protected void handlePolicyEnforcements(IPolicyHolder holder, List<PolicyAction> policyActions, Service service) throws EffectivePolicyException {

		log("handlePolicyEnforcements(): API<-> Policy associations : API ID " + holder.getIdentifier() + " policyActions Size " + (policyActions != null ? policyActions.size() : 0));

		// Every passed action id goes in here, whether or not it resolves, so postAssociation does
		// not dismantle it.
		Set<String> activePolicyEnforcements = new HashSet<>();
		// Maps a scope name such as "GLOBAL" to the parent policies that enforce something at a
		// payload processing stage.
		final Map<String, Set<Policy>> policyScopeMap = new HashMap<>();
		for (PolicyAction enforcements : policyActions) {
			String enforcementObjectId = enforcements.getId();
			activePolicyEnforcements.add(enforcementObjectId);
			log("handlePolicyEnforcements(): API<-> Policy associations : API ID " + holder.getIdentifier() + " Policy Action ID " + enforcementObjectId);

			// A null result means the runtime manager does not know this id; the action is then
			// only logged and skipped.
			IPolicy runtimePolicyAction = getRuntimePolicyManager().getRuntimePolicyAction(enforcementObjectId);

			if (runtimePolicyAction != null) {
				log("handlePolicyEnforcements(): Creating the API and the Policy action association" + ", action = "
						+ runtimePolicyAction.getName());
				if (runtimePolicyAction instanceof RuntimePolicyAction) {
					RuntimePolicyAction runtimePolicyAction1 = ( RuntimePolicyAction ) runtimePolicyAction;
					PolicyDelegatorTypes internalRepresentation = runtimePolicyAction1.getInternalPolicyRepresentation();
					if (internalRepresentation != null) {
						// A "rampart" representation marks the service as WS-Security enforced;
						// the cast requires the service to be an AbstractService, or a
						// ClassCastException is thrown.
						if (internalRepresentation.equalsName("rampart")) {
							AbstractService abstractService = ( AbstractService ) service;
							abstractService.setWSSEnforced(true);
						}
					}
				}
				// One action can be enforced at several stages of its parent policy, so it is
				// associated once per stage.
				List<String> stages = getStageKeyFromPolicyAction(enforcements);
				for (String stage : stages) {
					populatePolicyOrderData(policyScopeMap, enforcements, stage);
					associatePolicy(runtimePolicyAction, holder, stage);
				}
				IAPIPolicyAssociationStore associationManager = ( IAPIPolicyAssociationStore ) ConfigProvider
						.getInstance().getBeanProvider().getBean("apiPolicyAssociationStore");
				// Records which API and holder use this action id in the association store.
				associationManager.addToTreeForPolicyAction(enforcementObjectId, service.getApiId(), holder);
				handleSpecialPolicyActions(enforcements, holder, service);
			} else {
				log("handlePolicyEnforcements(): Runtime policy action not present.");
			}
		}
		// Runs after every association so that the reordering sees the final contents of both
		// payload sequences.
		reorderPrePostProcessing(policyScopeMap, holder);
		// Clears out enforcements from earlier deployments that are no longer in policyActions.
		postAssociation(holder, activePolicyEnforcements);
		// Reached only if no association threw EffectivePolicyException, so a failed association
		// leaves the deployment type unchanged.
		service.setDeploymentType("apigateway");
	}

	/**
	 * Proxy services get one runtime action, created by the creator and placed at the "routing"
	 * stage, with the creator's deployment type.
	 */
	protected void handleProxyPolicyEnforcements(ProxyPolicyCreator proxyPolicyCreator, IPolicyHolder holder, Service service) throws EffectivePolicyException {
		IPolicy runtimePolicyAction = proxyPolicyCreator.createRuntimePolicyAction(getRuntimePolicyManager());
		associatePolicy(runtimePolicyAction, holder, "routing");
		service.setDeploymentType(proxyPolicyCreator.getDeploymentType());
	}

	/**
	 * A null or empty callback list counts as success; otherwise only the first callback is
	 * checked, and a non-null status becomes the exception message.
	 */
	protected void associatePolicy(IPolicy runtimePolicyAction, IPolicyHolder holder, String stage)
			throws EffectivePolicyException {
		List<IAssociationCallback> callbacks = runtimePolicyAction.associate(stage, Collections.singletonList(holder));
		if (callbacks != null && !callbacks.isEmpty()) {
			IAssociationCallback callback = callbacks.get(0);
			if (callback.getStatus() != null) {
				throw new EffectivePolicyException(callback.getStatus());
			}
		}
	}

	/**
	 * Other stages are ignored. The HashSet keeps a parent policy once per scope even when several
	 * of its actions or stages reach here.
	 */
	private void populatePolicyOrderData(final Map<String, Set<Policy>> policyScopeMap, PolicyAction enforcements, String stage) {
		if (REQUEST_PAYLOAD_PROCESSING.equalsIgnoreCase(stage) || RESPONSE_PROCESSING.equalsIgnoreCase(stage)) {
			Policy policy = PolicyUtil.getParentPolicy(enforcements);
			if (policy != null) {
				String policyScope = policy.getPolicyScope().toString();
				policyScopeMap.computeIfAbsent(policyScope, k -> new HashSet<>());
				policyScopeMap.get(policyScope).add(policy);
			}
		}
	}

	private void reorderPrePostProcessing(final Map<String, Set<Policy>> policyScopeMap, IPolicyHolder holder) {
		// Payload processing policies are re-added in scope order: global, scope, then service
		final List<String> policyScopeOrder = new ArrayList<>();
		policyScopeOrder.add("GLOBAL");
		policyScopeOrder.add("SCOPE");
		policyScopeOrder.add("SERVICE");

		changePayloadProcessingEnforcementOrder(policyScopeMap, policyScopeOrder, REQUEST_PAYLOAD_PROCESSING, holder.getTargetInLineInSequence());
		changePayloadProcessingEnforcementOrder(policyScopeMap, policyScopeOrder, RESPONSE_PROCESSING, holder.getTargetInLineOutSequence());
	}

	/**
	 * Removes every enforcement of the listed scopes' policies for this stage, then re-adds them
	 * all in collection order. Example: GLOBAL policy with A and B, SERVICE policy with C gives
	 * removals A, B, C followed by adds A, B, C. Within one scope, policy order follows HashSet
	 * iteration.
	 */
	private void changePayloadProcessingEnforcementOrder(final Map<String, Set<Policy>> policyScopeMap, List<String> policyScopeOrder, String stage, IPolicySequence policySequence) {
		final List<IPolicy> runTimePolicyList = new ArrayList<>();
		for (String policyScope : policyScopeOrder) {
			Set<Policy> policies = policyScopeMap.get(policyScope);
			if(policies == null) {
				continue;
			}
			for (Policy policy : policies) {
				// Only the first PolicyEnforcements entry whose stage key matches is used.
				Optional<PolicyEnforcements> first = policy.getPolicyEnforcements().stream().filter(enforcement -> enforcement.getStageKey().equalsIgnoreCase(stage)).findFirst();
				if(first.isPresent()) {
					List<Enforcement> stageEnforcement = first.get().getEnforcements();
					stageEnforcement.forEach(enforcement -> {
						IPolicy runtimePolicyAction = getRuntimePolicyManager().getRuntimePolicyAction(enforcement.getEnforcementObjectId());
						runTimePolicyList.add(runtimePolicyAction);
						policySequence.removePolicy(runtimePolicyAction, stage);
					});
				}
			}
		}

		// Adds happen only after all removals, so none of the re-added policies is removed again
		// by a later scope.
		for (IPolicy runTimePolicy : runTimePolicyList) {
			policySequence.addPolicy(runTimePolicy,stage);
		}
	}

	/**
	 * Each action is detached separately; an empty list does nothing.
	 */
	protected void dismantlePolicyEnforcements(IPolicyHolder holder, List<PolicyAction> policyActions){
		for (PolicyAction enforcements : policyActions) {
			removeRuntimePolicyAssociation(holder, enforcements);
		}
	}

	/**
	 * The "callbackURLReplacer" id always maps to "routing" alone without looking up a parent
	 * policy. Any other id collects the stage key of every parent-policy stage containing an
	 * enforcement with the same id. That can be several stages, a repeated stage if the id appears
	 * twice in one stage, or an empty list.
	 */
	public static List<String> getStageKeyFromPolicyAction(PolicyAction action) {
		List<String> returnList = new ArrayList<>();
		if("callbackURLReplacer".equals(action.getId())){
			return Collections.singletonList("routing");
		}
		Policy parentPolicy = PolicyUtil.getParentPolicy(action);
		final String id = action.getId();
		logger.traceString( () -> "Parent policy during api update" + parentPolicy);
		parentPolicy.getPolicyEnforcements().forEach(policyEnforcement -> {
			policyEnforcement.getEnforcements().forEach(enforcement -> {
				String enforcementObjectId = enforcement.getEnforcementObjectId();
				if (enforcementObjectId.equals(id)) {
					returnList.add(policyEnforcement.getStageKey());
				}
			});
		});
		return returnList;
	}

	protected void log(final String txt) {
		// Only the prefix concatenation is deferred; callers have already built txt.
		logger.traceString(() -> "ServiceManager." + txt);
	}

	/**
	 * Log-invocation actions flag the service and record the action under the holder. Throttling
	 * actions are recorded in their own cache. LMT policies mark the service as having an
	 * aggregate policy.
	 */
	protected void handleSpecialPolicyActions(PolicyAction action, IPolicyHolder holder, Service service) {
		if (STR_LOG_INVOCATION.equalsIgnoreCase(action.getTemplateKey())) {
			service.addParameter("isLogInvocationPolicyActionExists", "true");
			ICacheList<String, String> cache = CacheManager.getCacheList(CacheType.API_LOG_INVOCATION_POLICIES, APIGatewayCaches.ListPolicyActionCache.class);
			// Removing before adding keeps a single entry for this holder and action when the same
			// service is deployed again.
			boolean policyActionRemoved = cache.removeValue(holder.getIdentifier(), action.getId());
			if (policyActionRemoved) {
				LOG_RES.logger().debugString(() -> "Policy Action " + action.getId() + " removed for - " + holder.getIdentifier());
			} else {
				LOG_RES.logger().debugString(() -> "Policy Action " + action.getId() + " Not associated for - " + holder.getIdentifier());
			}
			cache.add(holder.getIdentifier(), action.getId());
		}
		if (API_THROTTLING.equalsIgnoreCase(action.getTemplateKey())) {
			ICacheList<String, String> cache = CacheManager.getCacheList(CacheType.THROTTLING_POLICIES, APIGatewayCaches.ListPolicyActionCache.class);
			// Added without a prior removal, unlike the log-invocation cache.
			cache.add(holder.getIdentifier(), action.getId());
		}
		if(RuntimeHttpUtils.isLMTPolicy(action)) {
			service.setAggregatePolicyPresent(true);
		}
	}

	/**
	 * Collects the ids in the fault, in and out sequences and subtracts the active ones. Example:
	 * sequences hold a, b and c and active is {a, b}, so only c is dismantled. An id with no
	 * persisted PolicyAction stays in the sequences.
	 */
	private void postAssociation(IPolicyHolder holder, Set<String> activePolicyEnforcements) {
		log("List of active policy Enforcements - " + activePolicyEnforcements);
		Set<String> fullListOfPolicyEnforcements = new HashSet<>();
		holder.getTargetInLineFaultSequence().getList().forEach(policy -> fullListOfPolicyEnforcements.add(policy.getId()));
		holder.getTargetInLineInSequence().getList().forEach(policy -> fullListOfPolicyEnforcements.add(policy.getId()));
		holder.getTargetInLineOutSequence().getList().forEach(policy -> fullListOfPolicyEnforcements.add(policy.getId()));
		log("Full List of policy enforcements - " + fullListOfPolicyEnforcements);
		fullListOfPolicyEnforcements.removeAll(activePolicyEnforcements);
		if(!fullListOfPolicyEnforcements.isEmpty()){
			List<PolicyAction> policyActionToBeRemoved = new ArrayList<>();
			PolicyObjectProvider provider = ( PolicyObjectProvider ) ConfigProvider.getInstance().getBeanProvider().getBean("policyObjectProvider");
			fullListOfPolicyEnforcements.forEach(policyId -> {
				log("need to remove following policy enforcements - " + policyId + ", from " + holder.getIdentifier());
				if(provider.getPolicyActionFromPersistence(policyId) != null) {
					policyActionToBeRemoved.add(provider.getPolicyActionFromPersistence(policyId));
				}
			});
			log("Calling dismantle with policy actions size -"+policyActionToBeRemoved.size());
			dismantlePolicyEnforcements(holder, policyActionToBeRemoved);
		}
	}

	/**
	 * Detaches one action from the holder and clears its cache entries; the log text names
	 * undeployService because undeployment uses this same path.
	 */
	private void removeRuntimePolicyAssociation(IPolicyHolder holder, PolicyAction enforcements) {
		String enforcementObjectId = enforcements.getId();
		log("undeployService(): API<-> Policy associations : API ID " + holder.getIdentifier() + " Policy Action ID " + enforcementObjectId);
		IPolicy runtimePolicyAction = getRuntimePolicyManager().getRuntimePolicyAction(enforcementObjectId);

		if (runtimePolicyAction != null) {
			log("undeployService(): Removing the API and the Policy action association");
			List<String> stages = getStageKeyFromPolicyAction(enforcements);
			// With no known stages, the action is detached from every stage of every sequence the
			// factory lists.
			if (CollectionUtils.neitherNullNorEmpty(stages)) {
				for(String stageID : stages){
					runtimePolicyAction.removeAssociation(stageID, Collections.singletonList(holder));
				}
			} else {
				PolicySequenceFactory policySequenceFactory = ( PolicySequenceFactory ) ConfigProvider.getInstance().getBeanProvider()
						.getBean("policySequenceFactory");
				policySequenceFactory.getSequenceAndStages().keySet()
						.forEach((stageSequence) -> policySequenceFactory.getSequenceAndStages().get(stageSequence)
								.forEach((stage) -> runtimePolicyAction.removeAssociation(stage, Collections.singletonList(holder))));
			}
			ICacheList<String, String> cache = CacheManager.getCacheList(CacheType.API_LOG_INVOCATION_POLICIES, APIGatewayCaches.ListPolicyActionCache.class);
			// With a resolved action, the holder's entire entry in the matching cache is dropped,
			// not just this action id.
			if (STR_LOG_INVOCATION.equalsIgnoreCase(enforcements.getTemplateKey())) {
				cache.remove(holder.getIdentifier());
			}
			ICacheList<String, String> throttleCache = CacheManager.getCacheList(CacheType.THROTTLING_POLICIES, APIGatewayCaches.ListPolicyActionCache.class);
			if (API_THROTTLING.equalsIgnoreCase(enforcements.getTemplateKey())) {
				throttleCache.remove(holder.getIdentifier());
			}
		}
		// Runs even when the runtime action was not found, so cache entries for an unknown action
		// are still removed by value.
		ICacheList<String, String> cache = CacheManager.getCacheList(CacheType.API_LOG_INVOCATION_POLICIES, APIGatewayCaches.ListPolicyActionCache.class);
		if (STR_LOG_INVOCATION.equalsIgnoreCase(enforcements.getTemplateKey())) {
			cache.removeValue(holder.getIdentifier(), enforcements.getId());
		}
		ICacheList<String, String> throttleCache = CacheManager.getCacheList(CacheType.THROTTLING_POLICIES, APIGatewayCaches.ListPolicyActionCache.class);
		if (API_THROTTLING.equalsIgnoreCase(enforcements.getTemplateKey())) {
			throttleCache.removeValue(holder.getIdentifier(), enforcements.getId());
		}

	}
}
