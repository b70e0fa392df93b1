package com.zallador.pg.metrics;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.LongAdder;

/**
 * Counts the API calls the gateway answered, per HTTP response code. The counts are shared by all
 * instances, so the collector handed to the metrics provider sees what {@link MetricsCounter}
 * counted.
 */
public class AvailabilityMetricsCollector {

    private static final AvailabilityMetricsCollector INSTANCE = new AvailabilityMetricsCollector();
    private static final Map<Integer, LongAdder> COUNTS = new ConcurrentHashMap<>();

    public static AvailabilityMetricsCollector getInstance() {
        return INSTANCE;
    }

    /**
     * Counts one call answered with the given response code.
     */
    public void count(int code) {
        COUNTS.computeIfAbsent(code, c -> new LongAdder()).increment();
    }

    /**
     * @return the response codes seen so far.
     */
    public Collection<Integer> getCodes() {
        return new ArrayList<>(COUNTS.keySet());
    }

    /**
     * @return the number of calls answered with the code (0 when never seen).
     */
    public long getCount(Integer code) {
        LongAdder count = code == null ? null : COUNTS.get(code);
        return count == null ? 0 : count.sum();
    }
}
