package com.zallador.apigateway.runtime.provider.policy;

import com.zallador.apigateway.api.model.configuration.Configuration;
import com.zallador.apigateway.api.model.policy.Policy;
import com.zallador.apigateway.api.model.policy.PolicyAction;
import com.zallador.apigateway.runtime.provider.policy.factory.PolicyDelegatorProvider;
import com.zallador.pg.cache.APIGatewayCache;
import com.zallador.pg.cache.CacheManager;
import com.zallador.pg.cache.CacheType;
import com.zallador.pg.cache.ICache;
import com.zallador.pg.config.ConfigProvider;
import com.zallador.pg.config.IConfigurationManager;
import com.zallador.pg.logging.provider.ILogger;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.logging.provider.ILoggingResources;
import com.zallador.pg.policy.IPolicy;
import com.zallador.pg.policy.IPolicyDelegator;
import com.zallador.pg.policy.IPolicyDelegatorFactory;
import com.zallador.pg.policy.IPolicyManager;
import com.zallador.pg.policy.IRuntimePolicyManager;
import com.zallador.pg.policy.PolicyDelegatorTypes;

import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Implementation of runtime manager. Maintains a set of RuntimePolicy actions to their string references exposed externally.
 */
public class RuntimePolicyManager implements IRuntimePolicyManager {
    private ICache<String, RuntimePolicyAction> policyActionsMap;
    private ICache<String, RuntimePolicy> policies;

    private PolicyDelegatorProvider policyDelegatorProvider;
    private Map<String, String> policiesAndType;

    private static final ILoggingResources LOG_RES;
    private static final ILogger logger;

    static {
        // Both initializers are registered in the static block so they exist before any
        // constructor calls CacheManager.getCache for these cache types.
        CacheManager.addInitializer(CacheType.RUNTIME_POLICY_ACTIONS, RuntimePolicyActionCache::new);
        CacheManager.addInitializer(CacheType.RUNTIME_POLICIES, RuntimePolicyCache::new);

        LOG_RES = ConfigProvider.getInstance().getLoggingProvider()
                .getLoggingResources(RuntimePolicyManager.class, ILoggerProvider.LoggingFacility.POLICY_MANAGEMENT);
        logger = LOG_RES.logger();
    }

    public RuntimePolicyManager() {
        // The caches are looked up through CacheManager rather than created here.
        policyActionsMap = CacheManager.getCache(CacheType.RUNTIME_POLICY_ACTIONS, RuntimePolicyActionCache.class);
        policies = CacheManager.getCache(CacheType.RUNTIME_POLICIES, RuntimePolicyCache.class);
    }

    /**
     * The type map and delegator provider must be set before any action is created or updated,
     * because both are read without a null check.
     */
    public RuntimePolicyManager(final Map<String, String> policiesAndType, final PolicyDelegatorProvider policyFactoryProvider) {
        this();
        setPoliciesAndType(policiesAndType);
        setPolicyDelegatorProvider(policyFactoryProvider);
    }

    /**
     * Creates RuntimePolicyAction Object and adds entry in the policy actions cache, if its already there then it
     * updates entry with the new object.
     */

    @Override
    public RuntimePolicyAction createRuntimePolicyAction(final PolicyAction action) throws Exception {
        String templateKey = action.getTemplateKey();
        String policyType = policiesAndType.get(templateKey);
        // Template keys with no registered implementation type fall back to "synapse".
        if (policyType == null) {
            policyType = "synapse";
        }
        RuntimePolicyAction returnPolicy = new RuntimePolicyAction();
        // The delegator is null when no factory is registered for the type, and the action is
        // still cached with that null delegate.
        IPolicyDelegator delegator = createDelegatorObject(policyType, action);
        returnPolicy.setName(action.getName(Locale.getDefault()));
        returnPolicy.setId(action.getId());
        returnPolicy.setDelegate(delegator);
        returnPolicy.setDefiniton(action);
        returnPolicy.setPolicyTemplateKey(templateKey);
        returnPolicy.setInternalPolicyRepresentation(PolicyDelegatorTypes.getEnum(policyType));
        // This replaces any cached entry with the same id. A RuntimePolicy that already holds the
        // old instance keeps it until updateRuntimePolicy associates its actions again, and the
        // new instance starts with no parent policy.
        policyActionsMap.put(action.getId(), returnPolicy);
        return returnPolicy;
    }

    /**
     * Returns a structured IPolicy object.
     *
     * @return a structured IPolicy object, or null if the id is null
     */
    @Override
    public IPolicy getRuntimePolicyAction(final String id) {
        IPolicy policy = null;
        if (id != null) {
            policy = policyActionsMap.get(id);
        }
        return policy;
    }

    @Override
    public RuntimePolicyAction updateRuntimePolicyAction(final PolicyAction action) throws Exception {
        // With hot deploy, a new instance replaces the cached one. Without it, the cached instance
        // is changed in place, so policies that already reference it see the new delegate and
        // definition.
        if (isHotdeployEnabled()) {
            return createRuntimePolicyAction(action);
        }

        String templateKey = action.getTemplateKey();
        String id = action.getId();
        // Without hot deploy the action must already be cached; for an unknown id this is null and
        // setDelegate throws a NullPointerException.
        RuntimePolicyAction policyActionInstance = policyActionsMap.get(id);
        String policyType = policiesAndType.get(templateKey);

        if (policyType == null) {
            policyType = "synapse";
        }

        IPolicyDelegator delegator = createDelegatorObject(policyType, action);
        // Only the delegate and definition change here; the name, template key and internal
        // representation keep the values set at creation.
        policyActionInstance.setDelegate(delegator);
        policyActionInstance.setDefiniton(action);

        return policyActionInstance;
    }

    public IPolicy deleteRuntimePolicyAction(final String id) {
        // This lookup only feeds the debug message; the removal below returns the removed entry.
        RuntimePolicyAction policyActionInstance = policyActionsMap.get(id);
        logger.debugString(() -> "RuntimePolicyManager.deleteRuntimePolicyAction(): Policy Action Runtime Object removed["
                + policyActionInstance + "]");
        return policyActionsMap.remove(id);
    }

    /**
     * Will create a structured IPolicy Runtime object.
     *
     * @return A newly created runtime policy object
     */
    public IPolicy createRuntimePolicy(final Policy policy) {
        RuntimePolicy runtimePolicy = new RuntimePolicy();
        runtimePolicy.setId(policy.getId());
        // The policy is cached before its actions are resolved and before its definition is set.
        policies.put(policy.getId(), runtimePolicy);
        List<String> policyActionIds = policy.getPolicyActions();
        // getPolicyActions() must not return null, since the association step calls isEmpty on it.
        associatePolicyAndPolicyAction(runtimePolicy, policyActionIds);
        runtimePolicy.setDefiniton(policy);
        return runtimePolicy;
    }

    /**
     * Will update the Runtime policy.
     *
     * @return updated runtime policy object
     */
    public IPolicy updateRuntimePolicy(final Policy policy) {
        String id = policy.getId();
        // The policy must already be cached; for an unknown id this is null and the next line
        // throws a NullPointerException.
        RuntimePolicy runtimePolicy = policies.get(id);
        List<RuntimePolicyAction> oldPolicyActions = runtimePolicy.getPolicyActions();
        // Disassociate policy action from Policy.
        Iterator<RuntimePolicyAction> oldPolicyActionsIterator = oldPolicyActions.iterator();
        // Every old action is detached and removed through the iterator before the new ids are
        // associated. Without this, actions kept across the update would appear twice in the list.
        while (oldPolicyActionsIterator.hasNext()) {
            RuntimePolicyAction policyAction = oldPolicyActionsIterator.next();
            policyAction.setParentPolicy(null);
            oldPolicyActionsIterator.remove();
        }

        // Add new policy actions.
        List<String> policyActionIds = policy.getPolicyActions();
        associatePolicyAndPolicyAction(runtimePolicy, policyActionIds);
        runtimePolicy.setDefiniton(policy);
        return runtimePolicy;
    }

    /**
     * Deletes the policy for given Id.
     */
    public IPolicy deleteRuntimePolicy(final String id) {
        // An unknown id is logged as a warning and returns null. Removing a known policy does not
        // clear the parent reference on its actions.
        RuntimePolicy runtimePolicy = policies.get(id);
        if (runtimePolicy == null) {
            logger.warn("0002.0092", new Object[] {id});
            return null;
        }
        return policies.remove(id);
    }

    /**
     * This method will provide a Map of <TemplateId, PolicyImplementationType>
     */
    public Map<String, String> getPoliciesAndType() {
        return policiesAndType;
    }

    /**
     * Sets the Map of <TemplateId, PolicyImplementationType>
     */
    public void setPoliciesAndType(final Map<String, String> policiesAndType) {
        this.policiesAndType = policiesAndType;
    }

    /**
     * Returns the provider of the factories, per policy implementation type, used for creation of
     * RuntimeDelegator objects.
     */
    public PolicyDelegatorProvider getPolicyDelegatorProvider() {
        return policyDelegatorProvider;
    }

    /**
     * Sets the provider of the factories, per policy implementation type, used for creation of
     * RuntimeDelegator objects.
     *
     * @param policyFactoryProvider
     */
    public void setPolicyDelegatorProvider(final PolicyDelegatorProvider policyFactoryProvider) {
        this.policyDelegatorProvider = policyFactoryProvider;
    }

    /**
     * This method will create object of delegator in runtime and call its run method on run call. The intake depends on the
     * policyType and creates object of the appropriate delegator implementation.
     *
     * @return the delegator, or null if no factory is registered for the policy type
     */
    private IPolicyDelegator createDelegatorObject(final String policyType, final PolicyAction action) throws Exception {
        IPolicyDelegator delegator;
        @SuppressWarnings("unchecked")
        IPolicyDelegatorFactory delegateCreator = policyDelegatorProvider.getDelegators()
                .get(policyType);
        if (delegateCreator != null) {
            delegator = delegateCreator.createDelegator(action);
        } else {
            delegator = null;
        }
        return delegator;
    }

    /**
     * Associates Policy action to it's parent policy.
     */
    private void associatePolicyAndPolicyAction(final RuntimePolicy policy, final List<String> policyActionIds) {
        // The id list must be non-null; an empty list leaves the policy with no actions.
        if (!policyActionIds.isEmpty()) {
            policyActionIds.stream().forEach(policyActionId -> associate(policy, policyActionId));
        }
    }

    private void associate(final RuntimePolicy policy, final String policyActionID) {
        RuntimePolicyAction runtimePolicyAction = (RuntimePolicyAction) getRuntimePolicyAction(policyActionID);
        if (runtimePolicyAction != null) {
            runtimePolicyAction.setParentPolicy(policy);
            policy.getPolicyActions().add(runtimePolicyAction);
        } else {
            // Try loading policy action through the policy manager
            IPolicyManager policyManager = (IPolicyManager) ConfigProvider.getInstance().getBeanProvider().getBean("policyManager");
            policyManager.getPolicyAction(policyActionID);
            runtimePolicyAction = (RuntimePolicyAction) getRuntimePolicyAction(policyActionID);
            if (runtimePolicyAction == null) {
                // An id that still cannot be resolved is logged and skipped, and the policy keeps
                // its remaining actions.
                LOG_RES.logger().errorString(() -> "Not able to load policyaction ID - " + policyActionID);
            } else {
                runtimePolicyAction.setParentPolicy(policy);
                policy.getPolicyActions().add(runtimePolicyAction);
            }
        }
    }

    /**
     * Check for the enableHotDeploy property in the configuration extended parameters. If set returns true else false.
     */
    private static boolean isHotdeployEnabled() {
        // A missing config manager, a missing "extended" configuration, or an absent
        // enableHotDeploy property all yield false. Any value other than a case-insensitive "true"
        // also yields false.
        boolean hotDeployEnabled = false;
        IConfigurationManager configuration =
                (IConfigurationManager) ConfigProvider.getInstance().getBeanProvider().getBean("configManager");
        if (configuration == null) {
            return false;
        }
        Configuration extendedConfigurations = configuration.getConfiguration("extended");
        if (extendedConfigurations != null) {
            Map<String, Object> properties = extendedConfigurations.getProperties();
            String property = (String) properties.get("enableHotDeploy");
            if (property != null) {
                hotDeployEnabled = Boolean.parseBoolean(property);
            }
        }
        return hotDeployEnabled;
    }

    /**
     * Each cache gets its own subclass so that CacheManager.getCache can return a typed instance
     * for each cache type.
     */
    public static class RuntimePolicyActionCache extends APIGatewayCache<String, RuntimePolicyAction> {
        private static final long serialVersionUID = 1L;
    }

    public static class RuntimePolicyCache extends APIGatewayCache<String, RuntimePolicy> {
        private static final long serialVersionUID = 1L;
    }

    public IPolicy getRuntimePolicy(final String id) {
        return policies.get(id);
    }

}
