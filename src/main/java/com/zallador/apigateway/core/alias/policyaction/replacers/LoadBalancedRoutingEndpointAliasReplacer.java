/*
 * Applies an endpoint alias to load-balanced routing. Every parameter with ID lbRouteTo is
 * collected, and AliasHelperUtils.replaceEndpointPropTemplates runs over each one's child
 * parameters.
 */
package com.zallador.apigateway.core.alias.policyaction.replacers;

import com.zallador.apigateway.api.model.alias.EndpointAlias;
import com.zallador.apigateway.api.model.policy.PolicyActionParameter;
import com.zallador.apigateway.core.alias.AliasHelperUtils;
import com.zallador.apigateway.core.alias.policyaction.PolicyActionEndpointAliasReplacer;
import com.zallador.apigateway.core.alias.policyaction.PolicyActionWrapper;
import com.zallador.pg.policy.ConvertorHelper;

import java.util.List;

/**
 * Load Balanced Routing (Endpoint) Alias template replacer
 *
 */
public class LoadBalancedRoutingEndpointAliasReplacer extends PolicyActionEndpointAliasReplacer {

    @Override
    public void replaceTemplate(final PolicyActionWrapper policyAction, final EndpointAlias alias) {
        LOG_RES.logger().debug("0004.0019", new Object[] {policyAction, alias.getName()});
        List<PolicyActionParameter> aliasParams = policyAction.getParameters();
        List<PolicyActionParameter> routingParams = ConvertorHelper.getAllPolicyParametersByID("lbRouteTo", aliasParams);

        for (PolicyActionParameter routingParam : routingParams) {
            // The dynamic routing replacer passes routeTo here, but this one passes null and hands
            // over each lbRouteTo parameter's children directly.
            AliasHelperUtils.replaceEndpointPropTemplates(routingParam.getParameters(), null, alias);
        }
    }

}
