package com.zallador.pg.scope;

import java.util.ArrayList;
import java.util.List;

/**
 * Where a scope applies inside an API: a resource path (or SOAP operation key) and the HTTP
 * operations of that path the scope covers. No operations means the whole resource.
 */
public class ScopeInformation {

    private String resourcePath;
    private List<String> supportedOperations = new ArrayList<>();

    public ScopeInformation() {
    }

    public ScopeInformation(String resourcePath) {
        this.resourcePath = resourcePath;
    }

    public String getResourcePath() {
        return resourcePath;
    }

    public void setResourcePath(String resourcePath) {
        this.resourcePath = resourcePath;
    }

    public List<String> getSupportedOperations() {
        return supportedOperations;
    }

    public void setSupportedOperations(List<String> supportedOperations) {
        this.supportedOperations = supportedOperations == null ? new ArrayList<>() : supportedOperations;
    }

    /**
     * Adds an operation (for example "get") once.
     */
    public void addOperation(String operation) {
        if (operation != null && !supportedOperations.contains(operation)) {
            supportedOperations.add(operation);
        }
    }
}
