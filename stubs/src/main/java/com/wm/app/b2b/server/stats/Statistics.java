// Stand-in for the host server's class (not served by any registry): only the members this project calls.
package com.wm.app.b2b.server.stats;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import com.wm.lang.ns.NSName;

/**
 * Run-time statistics of the host: the number of in-flight invocations of each service.
 */
public final class Statistics {

    private static final Map<String, AtomicInteger> IN_FLIGHT = new ConcurrentHashMap<>();

    private Statistics() {
    }

    public static void addInFlightServiceCount(NSName service) {
        IN_FLIGHT.computeIfAbsent(service.getFullName(), k -> new AtomicInteger()).incrementAndGet();
    }

    /** Counts one invocation of the service as ended (never below zero). */
    public static void decrementInFlightServiceCount(NSName service) {
        AtomicInteger count = IN_FLIGHT.get(service.getFullName());
        if (count != null) {
            count.updateAndGet(n -> n > 0 ? n - 1 : 0);
        }
    }

    public static int getInFlightServiceCount(NSName service) {
        AtomicInteger count = IN_FLIGHT.get(service.getFullName());
        return count == null ? 0 : count.get();
    }
}
