/*
 * Rewrites a dynamic routing policy action so that its endpoint URIs follow a simple alias. The
 * top-level "routeTo" parameter is replaced first, then the same replacement is applied to the
 * "routeTo" nested inside the "dynamicRule" parameter.
 */
package com.zallador.apigateway.core.alias.policyaction.replacers;

import com.zallador.apigateway.api.model.alias.SimpleAlias;
import com.zallador.apigateway.api.model.policy.PolicyActionParameter;
import com.zallador.apigateway.core.alias.AliasHelperUtils;
import com.zallador.apigateway.core.alias.policyaction.PolicyActionSimpleAliasReplacer;
import com.zallador.apigateway.core.alias.policyaction.PolicyActionWrapper;
import com.zallador.pg.policy.ConvertorHelper;

import java.util.List;

public class DynamicRoutingSimpleAliasReplacer extends PolicyActionSimpleAliasReplacer {

    @Override
    public void replaceTemplate(PolicyActionWrapper policyAction, SimpleAlias alias) {
        LOG_RES.logger().debug("0004.0019", new Object[]{policyAction, alias.getName()});

        List<PolicyActionParameter> aliasParams = policyAction.getParameters();

        // find parameter and alter uri
        AliasHelperUtils.replaceEndpointUriTemplate(aliasParams, "routeTo", alias);

        // find parameter, find its rule and its route to param and alter it
        PolicyActionParameter ruleParam = ConvertorHelper.getPolicyParameterByID(
                "dynamicRule", aliasParams);
        // The nested replacement works on the rule parameter's own child list, so both the
        // action-level and the rule-level targets end up pointing at the alias.
        AliasHelperUtils.replaceEndpointUriTemplate(ruleParam.getParameters(), "routeTo",
                alias);

    }

}
