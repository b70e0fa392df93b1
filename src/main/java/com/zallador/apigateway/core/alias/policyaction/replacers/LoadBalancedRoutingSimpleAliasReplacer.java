/*
 * Rewrites a load-balanced routing policy action so that the endpoint URI in each of its
 * "lbRouteTo" parameters follows a simple alias.
 */
package com.zallador.apigateway.core.alias.policyaction.replacers;

import com.zallador.apigateway.api.model.alias.SimpleAlias;
import com.zallador.apigateway.api.model.policy.PolicyActionParameter;
import com.zallador.apigateway.core.alias.AliasHelperUtils;
import com.zallador.apigateway.core.alias.policyaction.PolicyActionSimpleAliasReplacer;
import com.zallador.apigateway.core.alias.policyaction.PolicyActionWrapper;
import com.zallador.pg.policy.ConvertorHelper;

import java.util.List;

public class LoadBalancedRoutingSimpleAliasReplacer extends PolicyActionSimpleAliasReplacer {

    @Override
    public void replaceTemplate(PolicyActionWrapper policyAction, SimpleAlias alias) {
        LOG_RES.logger().debug("0004.0019", new Object[]{policyAction, alias.getName()});

        List<PolicyActionParameter> aliasParams = policyAction.getParameters();

        List<PolicyActionParameter> routingParams = ConvertorHelper.getAllPolicyParametersByID(
                "lbRouteTo", aliasParams);

        // With no "lbRouteTo" parameters the loop does nothing and the action is left unchanged.
        for (PolicyActionParameter routingParam : routingParams) {
            // Passes null as the parameter ID, whereas the dynamic routing replacer passes
            // "routeTo".
            AliasHelperUtils.replaceEndpointUriTemplate(routingParam.getParameters(), null, alias);
        }
    }

}
