/*
 * Substitutes a simple alias into a routing policy action in two steps: first the action's own
 * "routeTo" parameter, then the "routeTo" of each rule parameter found under the key from
 * getRulesTemplateKey. Subclasses change only that key to reuse the same walk.
 */
package com.zallador.apigateway.core.alias.policyaction.replacers;

import com.zallador.apigateway.api.model.alias.SimpleAlias;
import com.zallador.apigateway.api.model.policy.PolicyActionParameter;
import com.zallador.apigateway.core.alias.AliasHelperUtils;
import com.zallador.apigateway.core.alias.policyaction.PolicyActionSimpleAliasReplacer;
import com.zallador.apigateway.core.alias.policyaction.PolicyActionWrapper;
import com.zallador.pg.policy.ConvertorHelper;

import java.util.List;

/**
 * Replaces simple alias templates in content based routing policy actions.
 */
public class ContentBasedRoutingSimpleAliasReplacer extends PolicyActionSimpleAliasReplacer {

    @Override
    public void replaceTemplate(PolicyActionWrapper policyAction, SimpleAlias alias) {
        LOG_RES.logger().debug("0004.0019", policyAction, alias.getName());

        List<PolicyActionParameter> aliasParams = policyAction.getParameters();
        /* replace <alias> with alias values */
        AliasHelperUtils.replaceEndpointUriTemplate(aliasParams, "routeTo", alias);

        // The context based routing subclass overrides getRulesTemplateKey to return
        // "contextRules", so this lookup is where the two replacers differ.
        List<PolicyActionParameter> ruleParameters = ConvertorHelper.getAllPolicyParametersByID(getRulesTemplateKey(), aliasParams);
        // With no rule list found, only the top-level replacement above applies.
        if (ruleParameters != null) {
            /* for each rule replace <alias> with alias values */
            for (PolicyActionParameter ruleParam : ruleParameters) {
                AliasHelperUtils.replaceEndpointUriTemplate(ruleParam.getParameters(), "routeTo", alias);
            }
        }
    }

    protected String getRulesTemplateKey() {
        return "contentRules";
    }
}
