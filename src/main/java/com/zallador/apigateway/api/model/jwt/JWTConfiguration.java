/*
 * Mutable settings record for a token issuer: an issuer name, lists of token endpoints, key-set
 * URIs and algorithms, and an expiry value, each with a getter and setter.
 */
package com.zallador.apigateway.api.model.jwt;

import java.util.ArrayList;
import java.util.List;

public class JWTConfiguration {
    /**
     * Fields start as an empty string, empty lists and zero rather than null, so a fresh instance
     * can be read at once. Getters return the live lists, so appending to one changes this object.
     */
    private String issuer = "";
    private List<String> tokenEndpoint = new ArrayList<>();
    private List<String> jwksUri = new ArrayList<>();
    private List<String> algorithm = new ArrayList<>();
    private long expiry = 0;

    public String getIssuer() {
        return issuer;
    }

    public void setIssuer(String issuer) {
        this.issuer = issuer;
    }

    public List<String> getTokenEndpoint() {
        return tokenEndpoint;
    }

    public void setTokenEndpoint(List<String> tokenEndpoint) {
        this.tokenEndpoint = tokenEndpoint;
    }

    public List<String> getJwksUri() {
        return jwksUri;
    }

    public void setJwksUri(List<String> jwksUri) {
        this.jwksUri = jwksUri;
    }

    public List<String> getAlgorithm() {
        return algorithm;
    }

    public void setAlgorithm(List<String> algorithm) {
        this.algorithm = algorithm;
    }

    public long getExpiry() {
        return expiry;
    }

    public void setExpiry(long expiry) {
        this.expiry = expiry;
    }
}
