package com.zallador.pg.mediators.utils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Counts, per API and application, the requests (or open connections) that a throttling policy
 * limits. The count of an API and application is kept under "apiId:applicationId".
 */
public final class ThrottlingCountCacheUtil {

    private static final Map<String, AtomicLong> COUNTS = new ConcurrentHashMap<String, AtomicLong>();

    private ThrottlingCountCacheUtil() {
    }

    private static String key(String apiId, String applicationId) {
        return apiId + ":" + applicationId;
    }

    /**
     * Removes one from the count (never below zero).
     */
    public static void reduceCount(String apiId, String applicationId) {
        AtomicLong count = COUNTS.get(key(apiId, applicationId));
        if (count != null) {
            count.updateAndGet(v -> v > 0 ? v - 1 : 0);
        }
    }

    /**
     * Forgets the counts of an API (e.g. when it is undeployed).
     */
    public static void clearCount(String apiId) {
        if (apiId != null) {
            String prefix = apiId + ":";
            COUNTS.keySet().removeIf(k -> k.startsWith(prefix));
        }
    }
}
