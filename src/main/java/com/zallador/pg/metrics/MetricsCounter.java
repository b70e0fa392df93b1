package com.zallador.pg.metrics;

import com.zallador.pg.rest.RestMessageContext;

/**
 * Times the API calls a request handler processes and counts them, per response code, in the
 * availability and per-API metrics. One counter serves all request threads of its handler.
 */
public class MetricsCounter {

    private final ThreadLocal<Long> start = new ThreadLocal<>();

    /**
     * Starts timing the current thread's request.
     */
    public void startMetrics() {
        start.set(System.nanoTime());
    }

    /**
     * Counts the current thread's request as answered with the status code.
     */
    public void applyMetrics(RestMessageContext context, int statusCode) {
        Long started = start.get();
        start.remove();
        long elapsedMs = started == null ? 0 : (System.nanoTime() - started) / 1_000_000L;
        AvailabilityMetricsCollector.getInstance().count(statusCode);
        if (context != null) {
            APIMetricsCollector.getInstance().countRequest(context.getService(), elapsedMs, statusCode);
        }
    }
}
