package com.zallador.apigateway.is.rest.resource.handler.healthcheck;

/**
 * One section of the health response: the key it is written under and its value (a status text or
 * a component's health document).
 */
public class HealthResponseKeyValuePair {

    private final String key;
    private final Object value;

    public HealthResponseKeyValuePair(String key, Object value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public Object getValue() {
        return value;
    }
}
