package com.zallador.pg.pgmen;

import org.apache.synapse.MessageContext;

import com.zallador.pg.mediators.ThrottleMediator;
import com.zallador.pg.pgmen.cache.BaseCacheManager;
import com.zallador.pg.pgmen.collectors.MacEntry;
import com.zallador.pg.pgmen.policy.PolicyAction;
import com.zallador.pg.utils.MessageContextUtils;

/**
 * Counts one API request in the current accumulator of every policy action registered for the
 * API whose scope covers the request (all of them when the request's context is not known).
 */
final class MetricsRecorder {

    private MetricsRecorder() {
    }

    static void record(String apiId, MessageContext context, boolean success, long responseTimeMillis) {
        if (apiId == null) {
            return;
        }
        BaseCacheManager caches = BaseCacheManager.inst();
        int interval = caches.getControlCache().getCurrentInterval();
        for (PolicyAction action : caches.getIntervalNotificationCache().getRegisteredActions()) {
            if (apiId.equals(action.getIncCacheKey().getApiId()) && (context == null
                    || ThrottleMediator.covers(context, MessageContextUtils.getService(context), action))) {
                MacEntry entry = caches.getMetricAccumulatorCache().getActiveMacEntry(action.getMacCacheKey(), action, interval);
                entry.getAccumulator().addRequest(success, responseTimeMillis);
            }
        }
    }
}
