/*
 * Fills an endpoint alias into a dynamic routing policy action. Alias properties are first applied
 * to the parameters under routeTo. Then the dynEndpointUri parameter is searched at every nesting
 * level, and only if it names this alias is its template replaced and the alias properties written
 * into the children of dynRouteTo.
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
 * Dynamic Routing (Endpoint) Alias template replacer
 *
 */
public class DynamicRoutingEndpointAliasReplacer extends PolicyActionEndpointAliasReplacer {

    @Override
    public void replaceTemplate(final PolicyActionWrapper policyAction, final EndpointAlias alias) {
        LOG_RES.logger().debug("0004.0019", new Object[] {policyAction, alias.getName()});
        List<PolicyActionParameter> aliasParams = policyAction.getParameters();
        // This step runs for every alias, whether or not the endpoint URI below names it.
        AliasHelperUtils.replaceEndpointPropTemplates(aliasParams, "routeTo", alias);

        final PolicyActionParameter endpointUri = ConvertorHelper.getPolicyParameterByIDAtAllLevels("dynEndpointUri", aliasParams);

        boolean aliasExist = AliasHelperUtils.isAliasExist(endpointUri, alias.getName());
        // When the URI does not name the alias, dynRouteTo is left untouched.
        if (aliasExist) {
            AliasHelperUtils.replaceTemplate(alias, endpointUri);

            PolicyActionParameter routeToParam = ConvertorHelper.getPolicyParameterByIDAtAllLevels("dynRouteTo", aliasParams);
            AliasHelperUtils.replaceEndpointAliasProperties(alias, routeToParam.getParameters());
        }
    }


}
