package com.zallador.pg.metrics;

import java.util.EnumMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLongArray;

/**
 * Error counts of the components the gateway talks to (data stores, destinations, the portal),
 * published as metrics.
 */
public final class ComponentMetrics {

    public enum Component {
        ELASTICSEARCH, ELASTICSEARCH_DESTINATION, CUSTOM_DESTINATION, PORTAL
    }

    private static final AtomicLongArray ERROR_COUNTS = new AtomicLongArray(Component.values().length);

    private ComponentMetrics() {
    }

    public static void incrementErrorCount(Component component) {
        ERROR_COUNTS.incrementAndGet(component.ordinal());
    }

    /**
     * @return the error count of every component (zero for components without errors).
     */
    public static Map<Component, Long> getErrorCounts() {
        Map<Component, Long> counts = new EnumMap<>(Component.class);
        for (Component component : Component.values()) {
            counts.put(component, ERROR_COUNTS.get(component.ordinal()));
        }
        return counts;
    }
}
