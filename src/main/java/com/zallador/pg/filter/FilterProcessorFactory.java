/*
 * Static registry of the filter processors, seeded with the failed-authentication address filter
 * followed by the free-forever limit filter. The copy-on-write list lets callers iterate a stable
 * snapshot while others register or unregister. register ignores null and processors already
 * present, and appends new ones at the end. Callers get a read-only view.
 */
package com.zallador.pg.filter;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The filter processors run on every request, in registration order.
 */
public final class FilterProcessorFactory {

    private static final List<APIGatewayFilterProcessor> PROCESSORS = new CopyOnWriteArrayList<APIGatewayFilterProcessor>(
            Arrays.asList(DenyByIPForFailedAuthFilter.getInstance(), FreeForeverFilter.getInstance()));

    private FilterProcessorFactory() {
    }

    public static List<APIGatewayFilterProcessor> getFilterProcessors() {
        return Collections.unmodifiableList(PROCESSORS);
    }

    public static void register(APIGatewayFilterProcessor processor) {
        if (processor != null && !PROCESSORS.contains(processor)) {
            PROCESSORS.add(processor);
        }
    }

    public static void unregister(APIGatewayFilterProcessor processor) {
        PROCESSORS.remove(processor);
    }
}
