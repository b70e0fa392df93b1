/*
 * Attaches the actions of matching global policies to one API method and records those policies in
 * the API's index. Each policy in the given set is first checked for applicability to the API,
 * resource and method. It is then fetched and must be active and have enforcements. Its
 * enforcement actions are added without duplicates to the list stored under the given key.
 */
package com.zallador.pg.policy.scope;

import com.zallador.apigateway.api.model.Enforcement;
import com.zallador.apigateway.api.model.PolicyEnforcements;
import com.zallador.apigateway.api.model.policy.Policy;
import com.zallador.apigateway.api.model.policy.PolicyAction;
import com.zallador.apigateway.api.model.policy.PolicyScope;
import com.zallador.apigateway.core.manager.PolicyManager;
import com.zallador.pg.policy.BaseGlobalPolicyUtils;
import com.zallador.pg.scope.APIPolicyIndex;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Scope helpers shared by the API policy handlers.
 */
public final class BaseScopeUtils {

    private BaseScopeUtils() {
    }

    /**
     * Adds the actions of the active global policies that apply to the API's method to the map,
     * under the given key, and records those policies in the API's index as global ones.
     */
    public static void addGlobalPolicyToMethod(Map<String, List<PolicyAction>> map, String apiId, String globalPolicyApiMethodKey,
            String resource, String method, APIPolicyIndex index, PolicyManager policyManager, Set<String> globalPolicies) {
        // With no global policies, the map and the index are left untouched.
        if (globalPolicies == null || globalPolicies.isEmpty()) {
            return;
        }
        for (String policyId : globalPolicies) {
            if (!BaseGlobalPolicyUtils.isGlobalPolicyApplicable(policyId, apiId, resource, method)) {
                continue;
            }
            Policy policy = policyManager.getPolicy(policyId);
            // Skipped policies never reach computeIfAbsent, so they cannot leave an empty list
            // under the key.
            if (policy == null || !policy.isActive() || policy.getPolicyEnforcements() == null) {
                continue;
            }
            // The list is created once and shared by every policy that qualifies for this key.
            List<PolicyAction> actions = map.computeIfAbsent(globalPolicyApiMethodKey, k -> new ArrayList<>());
            for (PolicyEnforcements policyEnforcement : policy.getPolicyEnforcements()) {
                if (policyEnforcement.getEnforcements() == null) {
                    continue;
                }
                for (Enforcement enforcement : policyEnforcement.getEnforcements()) {
                    PolicyAction action = policyManager.getPolicyAction(enforcement.getEnforcementObjectId());
                    // Actions are compared with contains, so an action reached through two
                    // enforcements or two policies appears once.
                    if (action != null && !actions.contains(action)) {
                        actions.add(action);
                    }
                }
            }
            if (index != null) {
                // The policy is added to the list that getPolicesForScope returns, and to the list
                // of all policies, only if it is not already there.
                List<String> globals = index.getPolicesForScope(PolicyScope.GLOBAL);
                if (!globals.contains(policyId)) {
                    globals.add(policyId);
                }
                if (!index.getAllPolicies().contains(policyId)) {
                    index.getAllPolicies().add(policyId);
                }
            }
        }
    }
}
