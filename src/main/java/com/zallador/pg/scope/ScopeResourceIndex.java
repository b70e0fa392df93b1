package com.zallador.pg.scope;

import com.zallador.apigateway.api.model.Scope;

import java.util.ArrayList;
import java.util.List;

/**
 * A scope of an API with the places of the API it applies to.
 */
public class ScopeResourceIndex {

    private Scope scope;
    private List<ScopeInformation> references = new ArrayList<>();

    public ScopeResourceIndex() {
    }

    public ScopeResourceIndex(Scope scope) {
        this.scope = scope;
    }

    public Scope getScope() {
        return scope;
    }

    public void setScope(Scope scope) {
        this.scope = scope;
    }

    public List<ScopeInformation> getReferences() {
        return references;
    }

    public void setReferences(List<ScopeInformation> references) {
        this.references = references == null ? new ArrayList<>() : references;
    }

    /**
     * Adds a place the scope applies to.
     */
    public void addToIndex(ScopeInformation scopeInformation) {
        if (scopeInformation != null) {
            references.add(scopeInformation);
        }
    }

    /**
     * @return the place with the given resource path, or null when the scope does not apply to it.
     */
    public ScopeInformation getScopeInformation(String resourcePath) {
        for (ScopeInformation reference : references) {
            if (reference.getResourcePath() != null && reference.getResourcePath().equals(resourcePath)) {
                return reference;
            }
        }
        return null;
    }

    /**
     * @return true when the scope carries the policy.
     */
    public boolean containsPolicy(String policyID) {
        return scope != null && scope.getPolicies() != null && scope.getPolicies().contains(policyID);
    }
}
