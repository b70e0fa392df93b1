package com.zallador.pg.pgmen;

import com.zallador.pg.pgmen.cache.BaseCacheManager;
import com.zallador.pg.pgmen.collectors.MacEntry;
import com.zallador.pg.pgmen.policy.PolicyAction;

/**
 * Counts one API request in the current accumulator of every policy action registered for the
 * API.
 */
final class MetricsRecorder {

    private MetricsRecorder() {
    }

    static void record(String apiId, boolean success, long responseTimeMillis) {
        if (apiId == null) {
            return;
        }
        BaseCacheManager caches = BaseCacheManager.inst();
        int interval = caches.getControlCache().getCurrentInterval();
        for (PolicyAction action : caches.getIntervalNotificationCache().getRegisteredActions()) {
            if (apiId.equals(action.getIncCacheKey().getApiId())) {
                MacEntry entry = caches.getMetricAccumulatorCache().getActiveMacEntry(action.getMacCacheKey(), action, interval);
                entry.getAccumulator().addRequest(success, responseTimeMillis);
            }
        }
    }
}
