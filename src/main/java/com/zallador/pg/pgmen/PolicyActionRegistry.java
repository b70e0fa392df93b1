/*
 * Implements the registry on the shared caches. Policies go to the control cache, and each
 * policy's action, built with its scope key, goes to the interval notification cache, with its
 * accumulators in the metric accumulator cache. Deployment builds the engine's license or
 * performance collection policy for an API and registers both, replacing any earlier action.
 * Undeployment walks the registered policies and then the registered actions, removing every match
 * by API id or scope key together with its accumulators.
 */
package com.zallador.pg.pgmen;

import com.zallador.pg.pgmen.cache.BaseCacheManager;
import com.zallador.pg.pgmen.cache.RuntimePolicyCache;
import com.zallador.pg.pgmen.config.BaseConfigManager;
import com.zallador.pg.pgmen.policy.PolicyAction;
import com.zallador.pg.pgmen.policy.config.LicensePolicyInfo;
import com.zallador.pg.pgmen.policy.config.PerformancePolicyInfo;
import com.zallador.pg.pgmen.util.PolicyActionKey;

/**
 * {@link IPolicyActionRegistry} over the caches of {@link BaseCacheManager}.
 */
public class PolicyActionRegistry implements IPolicyActionRegistry {

    /**
     * Prefix of the license collection policy name; deployment appends "-" and the API id, so id
     * "a1" gives "LicenseData-a1".
     */
    static final String LICENSE_DATA = "LicenseData";

    /**
     * Prefix of the performance collection policy name, joined to the API id the same way.
     */
    static final String PERFORMANCE_DATA = "PerformanceData";

    private final BaseCacheManager caches;

    public PolicyActionRegistry(BaseCacheManager caches) {
        this.caches = caches;
    }

    @Override
    public void registerPolicy(IPolicyInfo policyInfo) {
        // A null policy is ignored rather than stored.
        if (policyInfo != null) {
            caches.getControlCache().putPolicy(policyInfo);
        }
    }

    @Override
    public void unregisterPolicy(IPolicyInfo policyInfo) {
        caches.getControlCache().removePolicy(policyInfo);
    }

    @Override
    public void registerPolicyAction(IPolicyInfo policyInfo, Schedule schedule) {
        // Defaults to keeping an action already registered for the policy.
        registerPolicyAction(policyInfo, schedule, false);
    }

    @Override
    public void registerPolicyAction(IPolicyInfo policyInfo, Schedule schedule, boolean replaceExisting) {
        if (policyInfo == null) {
            return;
        }
        // The action is built from the policy and its scope key, and its incoming cache key
        // decides whether one is already registered.
        PolicyAction action = new PolicyAction(policyInfo, RuntimePolicyCache.scopeKeyOf(policyInfo));
        // Without replacement, an existing action under the same key stays with its tick
        // frequency, and the new one is dropped.
        if (!replaceExisting && caches.getIntervalNotificationCache().getRegisteredAction(action.getIncCacheKey()) != null) {
            return;
        }
        // With no schedule, the action keeps the tick frequency its constructor set.
        if (schedule != null) {
            action.setTickIntervalFrequency(schedule.getTickIntervalFrequency());
        }
        caches.getIntervalNotificationCache().registerAction(action);
    }

    @Override
    public void unregisterPolicyAction(IPolicyInfo policyInfo, Schedule schedule) {
        if (policyInfo == null) {
            return;
        }
        // Built from the policy and its scope key, as the action was in registerPolicyAction.
        PolicyActionKey key = new PolicyActionKey(policyInfo, RuntimePolicyCache.scopeKeyOf(policyInfo));
        PolicyAction removed = caches.getIntervalNotificationCache().unregisterAction(key);
        // Accumulators are dropped only when an action was actually removed, so an unknown policy
        // changes nothing.
        if (removed != null) {
            caches.getMetricAccumulatorCache().removeAll(key);
        }
    }

    @Override
    public void deploymentProcessing(String apiName, String apiId, String apiVersion, boolean licenseData, PolicyScope scope) {
        EventPolicyInfo info;
        // Read once and used for both the performance policy and the schedule, so license
        // collection also runs on the performance data interval.
        int minutes = BaseConfigManager.getConfigurationBean().getPerformanceDataInterval();
        if (licenseData) {
            info = new LicensePolicyInfo(LICENSE_DATA + "-" + apiId, apiName, PolicyType.LicenseData);
        } else {
            info = new PerformancePolicyInfo(PERFORMANCE_DATA + "-" + apiId, apiName, PolicyType.PerformanceData, minutes);
        }
        info.setApiId(apiId);
        info.setApiName(apiName);
        // Without a scope, the policy keeps whatever scope it was constructed with.
        if (scope != null) {
            info.setScope(scope);
        }
        registerPolicy(info);
        // Replacement is forced so a redeployed API gets a fresh action with the current schedule.
        registerPolicyAction(info, new Schedule(ticksFor(minutes)), true);
    }

    @Override
    public void undeploymentProcessing(String key) {
        // A null key matches nothing, so the method returns at once.
        if (key == null) {
            return;
        }
        // First pass: policies whose API id or scope key matches lose their action, their
        // accumulators and their control-cache entry.
        for (IPolicyInfo info : caches.getControlCache().getPolicies()) {
            if (key.equals(info.getApiId()) || key.equals(RuntimePolicyCache.scopeKeyOf(info))) {
                unregisterPolicyAction(info, null);
                unregisterPolicy(info);
            }
        }
        // Second pass catches actions still registered under the key, such as ones whose policy is
        // not in the control cache. getRegisteredActions returns a copy, so removing inside the
        // loop does not touch the list being walked.
        for (PolicyAction action : caches.getIntervalNotificationCache().getRegisteredActions()) {
            PolicyActionKey actionKey = action.getIncCacheKey();
            if (key.equals(actionKey.getApiId()) || key.equals(actionKey.getScope())) {
                caches.getIntervalNotificationCache().unregisterAction(actionKey);
                caches.getMetricAccumulatorCache().removeAll(actionKey);
            }
        }
    }

    /**
     * Number of engine ticks in the given minutes, at least one.
     */
    static int ticksFor(int minutes) {
        // Clamped to at least one second so a zero or negative tick setting cannot divide by zero.
        int tickSeconds = Math.max(1, BaseConfigManager.getConfigurationBean().getTickInterval());
        // Integer division truncates: 5 minutes at 30-second ticks gives 300 / 30 = 10, 1 minute
        // at 45-second ticks gives 1, and 0 minutes gives 0, raised to 1.
        return Math.max(1, minutes * 60 / tickSeconds);
    }
}
