/*
 * Holds one endpoint's settings (its URI, connection timeout, optimization technique, alias flag
 * and whether security headers are passed on) as a plain mutable bean that Jackson writes without
 * its null fields; clone() gives a field-by-field copy, and since every field is a primitive or an
 * immutable String, the copy shares nothing that can change.
 */
package com.zallador.apigateway.api.model;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.io.Serializable;

/**
 * Class to hold API's endpoints.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class Endpoint implements Serializable, Cloneable {

    private static final long serialVersionUID = 7011005961018189440L;
    
    // Is Endpoint alias attribute set for this endpoint or not
    boolean isAlias;
    
    // Optimization technique for endpoint.
    String optimizationTechnique;
    
    // Pass security header boolean status.
    boolean passSecurityHeaders;
    
    // endpoint URI
    String uri;
    
    // endpoint connection timeout duration
    int connectionTimeoutDuration;
    
    public Endpoint(){
    }
    
    public boolean isAlias() {
        return isAlias;
    }

    public void setAlias(boolean isAlias) {
        this.isAlias = isAlias;
    }

    public String getOptimizationTechnique() {
        return optimizationTechnique;
    }

    public void setOptimizationTechnique(String optimizationTechnique) {
        this.optimizationTechnique = optimizationTechnique;
    }

    public boolean isPassSecurityHeaders() {
        return passSecurityHeaders;
    }

    public void setPassSecurityHeaders(boolean passSecurityHeaders) {
        this.passSecurityHeaders = passSecurityHeaders;
    }
    
    public String getUri() {
        return uri;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }

    /**
     * An unset timeout reads as 0, because the field is a primitive int and the constructor
     * assigns nothing.
     */
    public int getConnectionTimeoutDuration() {
        return connectionTimeoutDuration;
    }

    public void setConnectionTimeoutDuration(int connectionTimeoutDuration) {
        this.connectionTimeoutDuration = connectionTimeoutDuration;
    }

    /**
     * Narrows the return type so callers need no cast; Object.clone succeeds here because the
     * class implements Cloneable.
     */
    @Override
    public Endpoint clone() throws CloneNotSupportedException {
        return (Endpoint) super.clone();
    }

}
