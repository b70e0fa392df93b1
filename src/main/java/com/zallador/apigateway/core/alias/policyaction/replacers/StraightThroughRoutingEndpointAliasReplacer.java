/*
 * Resolves endpoint alias placeholders in a straight through routing action by passing the
 * action's top-level parameters and the alias to AliasHelperUtils.
 */
package com.zallador.apigateway.core.alias.policyaction.replacers;

import com.zallador.apigateway.api.model.alias.EndpointAlias;
import com.zallador.apigateway.api.model.policy.PolicyActionParameter;
import com.zallador.apigateway.core.alias.AliasHelperUtils;
import com.zallador.apigateway.core.alias.policyaction.PolicyActionEndpointAliasReplacer;
import com.zallador.apigateway.core.alias.policyaction.PolicyActionWrapper;

import java.util.List;

public class StraightThroughRoutingEndpointAliasReplacer extends PolicyActionEndpointAliasReplacer {

    @Override
    public void replaceTemplate(PolicyActionWrapper policyAction, EndpointAlias alias) {
        // Logs the action and the alias name at debug level.
        LOG_RES.logger().debug("0004.0019", new Object[]{policyAction, alias.getName()}); //$NON-NLS-1$
        List<PolicyActionParameter> aliasParams = policyAction.getParameters();
        // Only the top-level list is passed, and no nested parameter is given.
        AliasHelperUtils.replaceEndpointPropTemplates(aliasParams, null, alias);
    }
}
