/*
 * Writes the running success and fault counts of each subscription quota policy to the quota
 * accumulator store, keyed by the serialized policy action key with its UUIDs removed. flush walks
 * the control cache's policies, finds each one's registered action and its active metric
 * accumulator for the current interval, and converts that into a stored quota. The migration flag,
 * set from outside, and the controlling-node check decide whether a flush runs at all.
 */
package com.zallador.pg.pgmen.processors;

import com.zallador.apigateway.packages.IQuotaAccumulatorManager;
import com.zallador.apigateway.packages.QuotaAccumulator;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.pgmen.IPolicyInfo;
import com.zallador.pg.pgmen.PolicyScope;
import com.zallador.pg.pgmen.cache.BaseCacheManager;
import com.zallador.pg.pgmen.cache.RuntimePolicyCache;
import com.zallador.pg.pgmen.collectors.Accumulator;
import com.zallador.pg.pgmen.collectors.MacEntry;
import com.zallador.pg.pgmen.policy.PolicyAction;
import com.zallador.pg.pgmen.policy.config.SlaPolicyInfo;
import com.zallador.pg.pgmen.util.PolicyActionKey;

/**
 * Stores the in-memory quotas of the subscriptions, so that they survive a restart. Nothing is
 * stored while a migration replaces the stored quotas.
 */
public final class QuotaSurvivalProcessor {

    private static final PGLoggingResources LOG_RES = new PGLoggingResources(QuotaSurvivalProcessor.class,
            ILoggerProvider.LoggingFacility.MEN_PROCESSORS);

    private static final QuotaSurvivalProcessor INSTANCE = new QuotaSurvivalProcessor();

    /**
     * Volatile so that a flag set on another thread is seen by the next flush.
     */
    private volatile boolean migrationInProgress;

    private QuotaSurvivalProcessor() {
    }

    public static QuotaSurvivalProcessor getInstance() {
        return INSTANCE;
    }

    public boolean isMigrationInProgress() {
        return migrationInProgress;
    }

    public void setMigrationInProgress(boolean migrationInProgress) {
        this.migrationInProgress = migrationInProgress;
    }

    /**
     * Stores the current counts of every subscription quota. Only the node that controls the
     * cluster stores them.
     */
    public synchronized void flush() {
        BaseCacheManager caches = BaseCacheManager.inst();
        // Returning here means that during a migration, or on a node that does not control the
        // cluster, nothing at all is stored.
        if (migrationInProgress || !caches.isControllingNodeInCluster()) {
            return;
        }
        IQuotaAccumulatorManager manager = QuotaAccumulatorUtils.getQuotaAccumulatorManager();
        // Read once for all policies, so every quota stored in one flush has the same last tick
        // interval.
        int currentInterval = caches.getControlCache().getCurrentInterval();
        for (IPolicyInfo info : caches.getControlCache().getPolicies()) {
            if (info.getScope() != PolicyScope.Subscription_Quota || !(info instanceof SlaPolicyInfo)) {
                continue;
            }
            // Key built from the policy and its scope key, used to look up the registered action.
            PolicyActionKey key = new PolicyActionKey(info, RuntimePolicyCache.scopeKeyOf(info));
            PolicyAction action = caches.getIntervalNotificationCache().getRegisteredAction(key);
            if (action == null) {
                // A policy with no registered action has no accumulator to store and is skipped.
                continue;
            }
            MacEntry entry = caches.getMetricAccumulatorCache().getActiveMacEntry(info.getApiId(), action, currentInterval);
            try {
                manager.createQuotaAccumulator(toQuotaAccumulator((SlaPolicyInfo) info, key, entry, currentInterval));
            } catch (Exception e) {
                // A failing store is logged with the key, and the loop goes on with the next
                // policy.
                LOG_RES.logger().error("0206.8890", key.serializeAsString(), e.getMessage());
            }
        }
    }

    private QuotaAccumulator toQuotaAccumulator(SlaPolicyInfo info, PolicyActionKey key, MacEntry entry, int currentInterval) {
        Accumulator accumulator = entry.getAccumulator();
        QuotaAccumulator quota = new QuotaAccumulator();
        // Without the UUIDs, the stored key still matches after the plan's policy actions are
        // replaced.
        quota.setPolicyActionKey(QuotaAccumulatorUtils.removePolicyActionIdFromKey(key.serializeAsString()));
        // Counts are narrowed to int for the stored quota.
        quota.setSuccessCount((int) accumulator.getSuccessCount());
        quota.setFailureCount((int) accumulator.getFaultCount());
        quota.setStartTime(accumulator.getTimeInterval().getStart());
        quota.setStartTickInterval(entry.getStartInterval());
        quota.setLastTickInterval(currentInterval);
        quota.setLastSurvivalTime(System.currentTimeMillis());
        quota.setPackageId(info.getApiId());
        quota.setIntervalUnit(info.getIntervalUnit());
        quota.setInterval(String.valueOf(info.getActualInterval()));
        if (info.getConsumers() != null && !info.getConsumers().isEmpty()) {
            // Only the first consumer is stored as the application.
            quota.setApplicationId(info.getConsumers().get(0));
        }
        return quota;
    }
}
