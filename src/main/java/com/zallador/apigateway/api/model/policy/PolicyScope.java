package com.zallador.apigateway.api.model.policy;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Policy Scopes supported in AGI.
 */
public enum PolicyScope implements Serializable {
    
    /**
     * Global Policy Scope
     */
    GLOBAL("global", (x) -> new ArrayList<>()), 
    /**
     * METHOD and OPERATION name only GLOBAL as their preceding scope. The lambda ignores its
     * argument and builds a new list on every call, so a caller may change the result without
     * affecting later calls.
     */
    METHOD("method", (x) -> {
        List<PolicyScope> list = new ArrayList<>();
        list.add(GLOBAL);
        return list;
    }), 
    OPERATION("operation", (x) -> {
        List<PolicyScope> list = new ArrayList<>();
        list.add(GLOBAL);
        return list;
    }), 
    /**
     * RESOURCE names only METHOD, not GLOBAL. Referring to METHOD inside the lambda is legal
     * because the body runs only after all constants exist.
     */
    RESOURCE("resource", (x) -> {
        List<PolicyScope> list = new ArrayList<>();
        list.add(METHOD);
        return list;
    }), 
    /**
     * Service Policy Scope
     */
    SERVICE("service", (x) -> {
        // SERVICE is preceded by four scopes, returned in this order: GLOBAL, METHOD, RESOURCE,
        // OPERATION.
        List<PolicyScope> list = new ArrayList<>();
        list.add(GLOBAL);
        list.add(METHOD);
        list.add(RESOURCE);
        list.add(OPERATION);
        return list;
    }), PACKAGE("package", (x) -> new ArrayList<>()), TEMPLATE(
            "template", (x) -> new ArrayList<>()),
    /**
     * Scope Policy Scope
     */
    SCOPE("scope", (x) -> new ArrayList<>());

    private final String displayName;

    /**
     * Every constant supplies its criteria; PACKAGE, TEMPLATE, SCOPE and GLOBAL return an empty
     * list.
     */
    private final PrecedenceEval evalCriteria;

    /**
     * Private constructor.
     * 
     * @param name
     *            the name of the scope
     * @param cri
     *            the evaluation criteria
     */
    PolicyScope(final String name, final PrecedenceEval cri) {
        this.displayName = name;
        this.evalCriteria = cri;
    }

    /**
     * Gets the name of the scope.
     * 
     * @return the name
     */
    public String getDisplayName() {
        return this.displayName;
    }

    /**
     * 
     * Gets the precedence eval criteria.
     * 
     * @return the evaluation criteria
     */
    public PrecedenceEval getEvalCriteria() {
        return this.evalCriteria;
    }

    /**
     * Gets the super operations/functions that specifies the preceding policy
     * scopes.
     */
    public interface PrecedenceEval extends Serializable {

        /**
         * Gets the super preceding scopes.
         * 
         * @param policyScope
         *            the policy scope
         * @return the super preceding scopes
         */
        List<PolicyScope> getSuperPrecedingScopes(PolicyScope policyScope);

    }

}
