/*
 * Persists gateway solutions and keeps the identity server's OAuth2 scopes in step with each saved
 * solution's gateway scopes. Saving first writes the solution through the inherited persistence
 * handler, then pushes scope definitions to the OAuth2 manager fetched by bean name. Lookups fall
 * back to a built-in default solution when nothing is stored under the id.
 */
package com.zallador.apigateway.core.manager;

import com.zallador.apigateway.api.model.GatewayEntityType;
import com.zallador.apigateway.api.model.oauth2.OAuth2Scope;
import com.zallador.apigateway.api.model.solution.GatewayScope;
import com.zallador.apigateway.api.model.solution.Solution;
import com.zallador.apigateway.core.cluster.NotifierType;
import com.zallador.pg.consumers.oauth2.IOAuth2Manager;
import com.zallador.pg.init.BeanConfigUtil;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * This class encapsulates methods for managing solutions.
 */

public class SolutionManager extends BaseManager<Solution> {

    public static final String BEAN_NAME = "solutionManager";

    public SolutionManager() {
        super(NotifierType.SOLUTION_MANAGER, GatewayEntityType.SOLUTION);
    }

    public Solution saveSolution(Solution solution) {
        getPersistenceHandler().saveEntity(solution.getEntityId(), solution);
        updateScopes(solution.getScopes());
        return solution;
    }

    /**
     * Every call writes the returned solution back, so a missing id leads to the default solution
     * being stored under its own entity id, and a found one is re-saved unchanged.
     */
    public Solution getSolution(String solutionId) {
        Solution solution = getPersistenceHandler().getEntity(solutionId);
        if (solution == null) {
            solution = new Solution("default", "sys:defaultSolution", "System default solution", Collections.emptyList());
        }
        getPersistenceHandler().saveEntity(solution.getEntityId(), solution);
        return solution;
    }

    /**
     * Create or update scopes in Identity server
     *
     * @param scopes collection of {@link GatewayScope} objects
     */
    private void updateScopes(Collection<GatewayScope> scopes) {
        // Collects, per identity-server scope name, the union of URIs from every gateway scope
        // that needs it, so a shared server scope is written once, after the loop, with all of
        // them.
        Map<String, Set<String>> scopeUriMap = new HashMap<>();
        IOAuth2Manager oAuthMgr = (IOAuth2Manager) BeanConfigUtil.getInstance().getBean("oAuth2Manager");

        // Example: gateway scopes A (API values {/a}) and B ({/b}) both need server scope s
        // holding {/x}; A is written with {/a,/x}, B with {/b,/x}, then s with {/x,/a,/b}.
        for (GatewayScope scope : scopes) {
            //get OAuth2 scopes (in IS) from authorization information
            Set<String> authScopes = scope.getRequiredAuthScopes().stream()
                    .map(authServerScope -> authServerScope.getScopeName()).collect(Collectors.toSet());

            //get List of enforced URIs from APIs
            Set<String> scopeValues = new HashSet<>();

            for (String apiScope : scope.getApiScopes()) {
                OAuth2Scope oauth2Scope = OAuth2ScopeManager.getInstance().getPersistenceHandler().getEntity(apiScope);
                scopeValues.addAll(oauth2Scope.getValues());
            }
            Set<String> gatewayScopeUris = new HashSet<>(scopeValues);
            for (String authScope : authScopes) {
                Set<String> scopeUris = new HashSet<>();
                // Server scope values are read before any server scope is rewritten, since those
                // writes happen only after this loop.
                scopeUris.addAll(oAuthMgr.getScopeValues(authScope));
                scopeUris.addAll(scopeValues);
                Set<String> scopeUrisInIS = scopeUriMap.get(authScope);
                if (scopeUrisInIS == null) {
                    scopeUrisInIS = new HashSet<>();
                    scopeUriMap.put(authScope, scopeUrisInIS);
                }
                scopeUrisInIS.addAll(scopeUris);
                gatewayScopeUris.addAll(scopeUris);
            }
            oAuthMgr.createOrUpdateScope(scope.getScopeName(), scope.getScopeDescription(), gatewayScopeUris.toArray(new String[gatewayScopeUris.size()]));
        }
        scopeUriMap.keySet().stream()
                .forEach(authScopeName -> oAuthMgr.createOrUpdateScope(authScopeName, null, scopeUriMap.get(authScopeName).toArray(new String[0])));
    }
}
