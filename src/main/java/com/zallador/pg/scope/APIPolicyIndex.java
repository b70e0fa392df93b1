package com.zallador.pg.scope;

import com.zallador.apigateway.api.model.policy.PolicyScope;
import com.zallador.apigateway.api.model.rest.ScopableObject;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * The policies an API enforces, per scope level (API, resource, method, operation) and all
 * together.
 */
public class APIPolicyIndex {

    private final String apiId;
    private final Map<PolicyScope, List<String>> policiesByScope = new EnumMap<>(PolicyScope.class);
    private final List<String> allPolicies = new ArrayList<>();

    public APIPolicyIndex(String apiId) {
        this.apiId = apiId;
    }

    public String getApiId() {
        return apiId;
    }

    /**
     * Records the policies of the object (the API itself or one of its scopes) at the scope level.
     * A policy is listed once per level and once in {@link #getAllPolicies()}.
     */
    public void addToScope(PolicyScope policyScope, ScopableObject scopableObject) {
        if (scopableObject == null || scopableObject.getPolicies() == null) {
            return;
        }
        List<String> policies = getPolicesForScope(policyScope);
        for (String policy : scopableObject.getPolicies()) {
            if (policy == null) {
                continue;
            }
            if (!policies.contains(policy)) {
                policies.add(policy);
            }
            if (!allPolicies.contains(policy)) {
                allPolicies.add(policy);
            }
        }
    }

    /**
     * @return the live list of the policies recorded at the scope level (empty when none).
     */
    public List<String> getPolicesForScope(PolicyScope policyScope) {
        return policiesByScope.computeIfAbsent(policyScope, s -> new ArrayList<>());
    }

    /**
     * @return the live list of all policies of the API.
     */
    public List<String> getAllPolicies() {
        return allPolicies;
    }
}
