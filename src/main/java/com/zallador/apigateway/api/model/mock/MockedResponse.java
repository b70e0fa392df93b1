/*
 * Holds the body map, header map and status code of a mock response; null fields are left out of
 * serialized JSON.
 */
package com.zallador.apigateway.api.model.mock;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class MockedResponse implements Serializable {

    private Map<String, String> responseBody;

    private Map<String, String> responseHeaders;

    private String statusCode;

    /**
     * The accessors use a raw Map, so the setters accept any map without type checks even though
     * the field is declared Map<String, String>.
     */
    public Map getResponseBody() {
        return responseBody;
    }

    public void setResponseBody(Map responseBody) {
        this.responseBody = responseBody;
    }

    /**
     * Creates the map on first use, so callers can add entries without setting a map first; a
     * repeated key replaces the earlier value.
     */
    public void addResponseBody(String key, String example) {
        if (this.responseBody == null) {
            this.responseBody = new HashMap<>();
        }
        this.responseBody.put(key, example);
    }

    public Map getResponseHeaders() {
        return responseHeaders;
    }

    public void setResponseHeaders(Map responseHeaders) {
        this.responseHeaders = responseHeaders;
    }

    /**
     * Follows the same rules as addResponseBody: the map is created on first use, and a repeated
     * key replaces the earlier value.
     */
    public void addResponseHeader(String key, String example) {
        if (this.responseHeaders == null) {
            this.responseHeaders = new HashMap<>();
        }
        this.responseHeaders.put(key, example);
    }


    public String getStatusCode() {
        return statusCode;
    }

    public void setStatusCode(String statusCode) {
        this.statusCode = statusCode;
    }
}
