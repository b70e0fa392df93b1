/*
 * Plain holder for the headers and query parameters that a custom security scheme describes; null
 * maps are left out of JSON output.
 */
package com.zallador.apigateway.api.model.rest;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.io.Serializable;
import java.util.Map;

/**
 * Describes a custom security scheme: its headers and query parameters (name to description).
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class SecuritySchemeDescriptor implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Values are plain Objects, so each JSON value is kept in whatever form Jackson builds for it,
     * such as a String or a Map.
     */
    private Map<String, Object> headers;
    private Map<String, Object> queryParameters;

    public Map<String, Object> getHeaders() {
        return headers;
    }

    public void setHeaders(Map<String, Object> headers) {
        this.headers = headers;
    }

    public Map<String, Object> getQueryParameters() {
        return queryParameters;
    }

    public void setQueryParameters(Map<String, Object> queryParameters) {
        this.queryParameters = queryParameters;
    }
}
