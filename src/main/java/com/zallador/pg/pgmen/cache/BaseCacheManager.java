package com.zallador.pg.pgmen.cache;

import com.zallador.pg.pgmen.collectors.Accumulator;
import com.zallador.pg.pgmen.collectors.MacEntry;
import com.zallador.pg.pgmen.policy.PolicyAction;
import com.zallador.pg.pgmen.util.MacMapHashkey;
import com.zallador.pg.pgmen.util.PolicyActionKey;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The caches of the policy engine on a gateway that runs alone: the control cache, the policy
 * actions waiting for their interval, the metric accumulators and the addresses denied after
 * failed authentications. This node controls the whole (one-node) cluster.
 */
public class BaseCacheManager {

    private static final long DENY_BY_IP_TTL_MILLIS = 24L * 60 * 60 * 1000;

    private final RuntimePolicyCache controlCache = new RuntimePolicyCache();
    private final IntervalNotificationCache intervalNotificationCache = new IntervalNotificationCache();
    private final MetricAccumulatorCache metricAccumulatorCache = new MetricAccumulatorCache();
    private final IGenericCache<Object> denyByIPForFailedAuthCache = new LocalGenericCache<>("denyByIPForFailedAuth",
            DENY_BY_IP_TTL_MILLIS);

    protected BaseCacheManager() {
    }

    public static BaseCacheManager inst() {
        return CacheManager.instance();
    }

    /**
     * Whether this node runs the interval work of the cluster; a node that runs alone does.
     */
    public boolean isControllingNodeInCluster() {
        return true;
    }

    public RuntimePolicyCache getControlCache() {
        return controlCache;
    }

    public IntervalNotificationCache getIntervalNotificationCache() {
        return intervalNotificationCache;
    }

    public MetricAccumulatorCache getMetricAccumulatorCache() {
        return metricAccumulatorCache;
    }

    public IGenericCache<Object> getDenyByIPForFailedAuthCache() {
        return denyByIPForFailedAuthCache;
    }

    /**
     * The policy actions registered for interval processing, by key.
     */
    public static class IntervalNotificationCache {
        private final Map<PolicyActionKey, PolicyAction> actions = new ConcurrentHashMap<>();

        public void registerAction(PolicyAction action) {
            actions.put(action.getIncCacheKey(), action);
        }

        public PolicyAction getRegisteredAction(PolicyActionKey key) {
            return key == null ? null : actions.get(key);
        }

        /**
         * Replaces the registered action of the same key.
         */
        public void updatePolicyAction(PolicyAction action) {
            if (action != null) {
                actions.put(action.getIncCacheKey(), action);
            }
        }

        public PolicyAction unregisterAction(PolicyActionKey key) {
            return key == null ? null : actions.remove(key);
        }

        public List<PolicyAction> getRegisteredActions() {
            return new ArrayList<>(actions.values());
        }
    }

    /**
     * The metric accumulators of the policy actions. An entry is found by its key, which names
     * the policy and the generation; the cache key the callers pass (the action's service name
     * or package id) does not take part in the lookup.
     */
    public static class MetricAccumulatorCache {
        private final Map<MacMapHashkey, MacEntry> entries = new ConcurrentHashMap<>();

        /**
         * The accumulator entry of the action's current key, started now when there is none.
         * Null without an action.
         */
        public MacEntry getActiveMacEntry(String macCacheKey, PolicyAction policyAction, int currentInterval) {
            if (policyAction == null) {
                return null;
            }
            return entries.computeIfAbsent(policyAction.getMacHashKey(), k -> new MacEntry(k, new Accumulator(), currentInterval));
        }

        public void updateAccumulator(String macCacheKey, MacMapHashkey key, Accumulator accumulator) {
            if (key == null || accumulator == null) {
                return;
            }
            MacEntry old = entries.get(key);
            entries.put(key, new MacEntry(key, accumulator, old == null ? 0 : old.getStartInterval()));
        }

        public MacEntry removeMacEntry(MacMapHashkey key) {
            return key == null ? null : entries.remove(key);
        }

        /**
         * Drops the accumulators of every generation of the policy key.
         */
        public void removeAll(PolicyActionKey policyKey) {
            entries.keySet().removeIf(k -> k.getPolicyActionKey().equals(policyKey));
        }

        /**
         * The entries of every generation of the policy key.
         */
        public List<MacEntry> getEntries(PolicyActionKey policyKey) {
            List<MacEntry> result = new ArrayList<>();
            for (MacEntry entry : entries.values()) {
                if (entry.getMacMapHashkey().getPolicyActionKey().equals(policyKey)) {
                    result.add(entry);
                }
            }
            return result;
        }
    }
}
