package com.zallador.pg.pgmen.events.uddi;

/**
 * Metric names published to a service registry, each with the key it is stored under.
 */
public enum KeyedReferenceTypes {
    TOTAL_COUNT("totalCount"),
    SUCCESS_COUNT("successCount"),
    FAULT_COUNT("faultCount"),
    AVG_RESP_TIME("avgResponseTime"),
    MIN_RESP_TIME("minResponseTime"),
    MAX_RESP_TIME("maxResponseTime"),
    SERVICE_AVAILABILITY("serviceAvailability"),
    SERVICE_LIVELINESS("serviceLiveliness"),
    INCLUDE_FAULTS("includeFaults");

    private final String key;

    KeyedReferenceTypes(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
