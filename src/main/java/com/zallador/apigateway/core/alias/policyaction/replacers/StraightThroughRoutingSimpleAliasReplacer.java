/*
 * Substitutes a simple alias into a straight through routing policy action by replacing the
 * endpoint URI template directly in the action's own parameter list, with no rule lookup.
 */
package com.zallador.apigateway.core.alias.policyaction.replacers;

import com.zallador.apigateway.api.model.alias.SimpleAlias;
import com.zallador.apigateway.api.model.policy.PolicyActionParameter;
import com.zallador.apigateway.core.alias.AliasHelperUtils;
import com.zallador.apigateway.core.alias.policyaction.PolicyActionSimpleAliasReplacer;
import com.zallador.apigateway.core.alias.policyaction.PolicyActionWrapper;

import java.util.List;

/**
 * Replaces simple alias templates in straight through routing policy actions.
 */
public class StraightThroughRoutingSimpleAliasReplacer extends PolicyActionSimpleAliasReplacer {

    @Override
    public void replaceTemplate(PolicyActionWrapper policyAction, SimpleAlias alias) {
        LOG_RES.logger().debug("0004.0019", policyAction, alias.getName());

        // The replacement passes a null key rather than "routeTo", as the custom extension
        // replacers do for their external endpoint parameters.
        List<PolicyActionParameter> aliasParams = policyAction.getParameters();
        /* replace <alias> with alias values */
        AliasHelperUtils.replaceEndpointUriTemplate(aliasParams, null, alias);
    }
}
