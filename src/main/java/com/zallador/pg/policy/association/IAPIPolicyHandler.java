package com.zallador.pg.policy.association;

import com.zallador.apigateway.api.model.GatewayAPI;
import com.zallador.apigateway.api.model.Scope;
import com.zallador.apigateway.api.model.policy.PolicyScope;
import com.zallador.pg.exceptions.EffectivePolicyException;
import com.zallador.pg.scope.APIPolicyIndex;
import com.zallador.pg.scope.ScopeResourceIndex;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Builds the policy index of one kind of API (T is its API definition type).
 */
public interface IAPIPolicyHandler<T> {

    APIPolicyIndex createPolicyIndex(GatewayAPI api, IPolicyDependencyEvaluator evaluator) throws EffectivePolicyException;

    /**
     * @return a fresh index (with no references yet) for each scope of the API, keyed by scope name
     */
    default Map<String, ScopeResourceIndex> getAllScopes(GatewayAPI api) {
        Map<String, ScopeResourceIndex> allScopes = new LinkedHashMap<>();
        if (api.getScopes() != null) {
            for (Scope scope : api.getScopes()) {
                allScopes.put(scope.getName(), new ScopeResourceIndex(scope));
            }
        }
        return allScopes;
    }

    /**
     * Records the policies of the named scopes in the index at the given scope level.
     */
    default void indexPoliciesFromScope(List<String> scopeNames, Map<String, ScopeResourceIndex> allScopes,
            APIPolicyIndex index, PolicyScope policyScope) {
        for (String scopeName : scopeNames) {
            ScopeResourceIndex scopeResourceIndex = allScopes.get(scopeName);
            if (scopeResourceIndex != null) {
                index.addToScope(policyScope, scopeResourceIndex.getScope());
            }
        }
    }
}
