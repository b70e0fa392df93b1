package com.zallador.apigateway.core.alias.policyaction.replacers;

/**
 * Replaces simple alias templates in context based routing policy actions.
 */
public class ContextBasedRoutingSimpleAliasReplacer extends ContentBasedRoutingSimpleAliasReplacer {

    /**
     * Same replacement as content based routing, but rules sit under "contextRules".
     */
    @Override
    protected String getRulesTemplateKey() {
        return "contextRules";
    }
}
