/*
 * Pairs an endpoint URL with the HTTP headers to send to it. setHeaders copies the given map and
 * turns null into an empty one, and both argument constructors go through it; the no-argument
 * constructor starts with an empty map. isHttps reports the scheme from the URL text alone.
 */
package com.zallador.apigateway.api.model.oauth2;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class OAuth2Endpoint implements Serializable {
    private static final long serialVersionUID = 1L;

    private String endpoint;
    private Map<String, String> headers = new HashMap<>();

    public OAuth2Endpoint() {
    }

    public OAuth2Endpoint(String endpoint, Map<String, String> headers) {
        this.endpoint = endpoint;
        // Routed through setHeaders so the map is copied and null becomes empty.
        setHeaders(headers);
    }

    /**
     * Same headers as the given endpoint, another URL (e.g. the registration URL plus "/{client_id}").
     */
    public OAuth2Endpoint(OAuth2Endpoint base, String endpoint) {
        // A null base gives empty headers; otherwise the base's map is copied, so later header
        // edits on either endpoint do not affect the other.
        this(endpoint, base == null ? null : base.getHeaders());
    }

    public String getEndpoint() {
        return endpoint;
    }

    public void setEndpoint(String endpoint) {
        this.endpoint = endpoint;
    }

    public Map<String, String> getHeaders() {
        // Returns the internal map, so edits through it change this endpoint.
        return headers;
    }

    public void setHeaders(Map<String, String> headers) {
        this.headers = headers == null ? new HashMap<>() : new HashMap<>(headers);
    }

    /**
     * True when the URL uses the https scheme (case is ignored).
     */
    @JsonIgnore
    public boolean isHttps() {
        return endpoint != null && endpoint.trim().toLowerCase().startsWith("https:");
    }
}
