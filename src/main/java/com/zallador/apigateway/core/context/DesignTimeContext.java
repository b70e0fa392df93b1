package com.zallador.apigateway.core.context;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The context of one design time (REST API) request: named properties such as the correlation id
 * and the session id, set for the thread that handles the request.
 */
public class DesignTimeContext {

    private final Map<String, Object> properties = new ConcurrentHashMap<>();

    /** Sets a property; a null value removes it. */
    public void setProperty(String name, Object value) {
        if (value == null) {
            properties.remove(name);
        } else {
            properties.put(name, value);
        }
    }

    public Object getProperty(String name) {
        return properties.get(name);
    }
}
