package com.zallador.apigateway.api.model.protocol;

import com.fasterxml.jackson.annotation.JsonInclude;
import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class HttpMessage implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * An HTTP message reduced to its body and headers, as exchanged with a JMS destination.
     */
    private String body;
    private Map<String, Object> headers = new LinkedHashMap<>();

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    /**
     * The live header map (never null): changes to it change the message.
     */
    public Map<String, Object> getHeaders() {
        return headers;
    }

    public void setHeaders(Map<String, Object> headers) {
        this.headers = headers == null ? new LinkedHashMap<>() : new LinkedHashMap<>(headers);
    }

    public void addHeader(String name, Object value) {
        headers.put(name, value);
    }

    public HttpMessage withBody(String body) {
        this.body = body;
        return this;
    }

    public HttpMessage withHeader(String name, Object value) {
        addHeader(name, value);
        return this;
    }

    /**
     * Adds all the given headers to those already set.
     */
    public HttpMessage withHeaders(Map<String, ?> headers) {
        if (headers != null) {
            this.headers.putAll(headers);
        }
        return this;
    }
}
