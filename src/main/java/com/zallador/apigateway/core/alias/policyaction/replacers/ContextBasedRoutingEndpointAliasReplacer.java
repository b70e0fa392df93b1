package com.zallador.apigateway.core.alias.policyaction.replacers;

/**
 * Performs the same replacement as content-based routing, but over the "contextRules" rules.
 */
public class ContextBasedRoutingEndpointAliasReplacer extends ContentBasedRoutingEndpointAliasReplacer {

    /**
     * Returns the rules template key for context based routing.
     */
    @Override
    protected String getRulesTemplateKey() {
        return "contextRules";
    }
}
