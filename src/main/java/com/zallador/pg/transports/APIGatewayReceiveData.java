/*
 * Holds one received message as a mutable set of headers, body and properties. Both maps start
 * empty, and the header map is never null because setHeaders turns a null argument into a new
 * empty map.
 */
package com.zallador.pg.transports;

import java.util.HashMap;
import java.util.Map;

/**
 * A message received by a gateway transport: its headers, body and the properties the transport
 * attaches to it.
 */
public class APIGatewayReceiveData {

    private Map<String, String> headers = new HashMap<String, String>();

    private Object body;

    private Map<String, Object> properties = new HashMap<String, Object>();

    public APIGatewayReceiveData() {
    }

    public APIGatewayReceiveData(Map<String, String> headers, Object body) {
        // Goes through setHeaders so that a null map becomes an empty map here too.
        setHeaders(headers);
        this.body = body;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    public void setHeaders(Map<String, String> headers) {
        this.headers = headers == null ? new HashMap<String, String>() : headers;
    }

    public Object getBody() {
        return body;
    }

    public void setBody(Object body) {
        this.body = body;
    }

    public Object getProperty(String key) {
        return properties.get(key);
    }

    public void setProperty(String key, Object value) {
        properties.put(key, value);
    }

    public Map<String, Object> getProperties() {
        // Returns the map itself, not a copy, so entries put through it are visible to
        // getProperty.
        return properties;
    }
}
