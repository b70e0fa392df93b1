package com.zallador.apigateway.core.alias.policyaction.replacers;

import com.zallador.apigateway.api.model.alias.SimpleAlias;
import com.zallador.apigateway.api.model.policy.PolicyActionParameter;
import com.zallador.apigateway.core.alias.AliasHelperUtils;
import com.zallador.apigateway.core.alias.policyaction.PolicyActionSimpleAliasReplacer;
import com.zallador.apigateway.core.alias.policyaction.PolicyActionWrapper;
import com.zallador.pg.policy.ConvertorHelper;

/**
 * Replaces simple alias templates in custom extension policy actions.
 */
public class CustomExtensionSimpleAliasReplacer extends PolicyActionSimpleAliasReplacer {

    /**
     * Timeouts and SSL settings in the external endpoint stay as they are; only the URI template
     * is rewritten.
     */
    @Override
    public void replaceTemplate(PolicyActionWrapper policyAction, SimpleAlias alias) {
        // lookup external endpoint config parameter (only the endpoint uri needs to be replaced)
        PolicyActionParameter parameter = ConvertorHelper.getPolicyParameter("externalEndpoint",
                policyAction.getParameters());

        // An action without an "externalEndpoint" parameter is left unchanged.
        if (parameter != null) {
            // replace endpoint uri template
            AliasHelperUtils.replaceEndpointUriTemplate(parameter.getParameters(), null, alias);
        }
    }
}
