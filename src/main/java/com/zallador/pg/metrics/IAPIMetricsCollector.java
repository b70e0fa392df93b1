package com.zallador.pg.metrics;

/**
 * Collects metrics per API.
 */
public interface IAPIMetricsCollector {

    /**
     * Drops the metrics of an API (for example when the API is deleted).
     */
    void remove(String apiId);
}
