package com.zallador.apigateway.core.alias.policyaction.replacers;

import com.zallador.apigateway.api.model.alias.EndpointAlias;
import com.zallador.apigateway.api.model.policy.PolicyActionParameter;
import com.zallador.apigateway.core.alias.AliasHelperUtils;
import com.zallador.apigateway.core.alias.policyaction.PolicyActionEndpointAliasReplacer;
import com.zallador.apigateway.core.alias.policyaction.PolicyActionWrapper;
import com.zallador.pg.policy.ConvertorHelper;

/**
 * Replaces endpoint alias templates in custom extension policy actions.
 */
public class CustomExtensionEndpointAliasReplacer extends PolicyActionEndpointAliasReplacer {

    /**
     * Besides the URI template, this copies the alias read and connection timeouts and its SSL
     * keystore and key aliases into the action.
     */
    @Override
    public void replaceTemplate(PolicyActionWrapper policyAction, EndpointAlias alias) {
        LOG_RES.logger().debug("0004.0019", policyAction, alias.getName());

        // lookup external endpoint config parameter (contains connection
        // timeout, ssl key alias/keystore alias, etc...)
        PolicyActionParameter parameter = ConvertorHelper.getPolicyParameter("externalEndpoint",
                policyAction.getParameters());

        // An action without an "externalEndpoint" parameter is left unchanged.
        if (parameter != null) {
            // replace endpoint uri template
            AliasHelperUtils.replaceEndpointUriTemplate(parameter.getParameters(), null, alias);

            // update read timeout
            AliasHelperUtils.replaceValue("readTimeout", alias.getReadTimeout(), parameter.getParameters());

            // update connection timeout
            AliasHelperUtils.replaceValue("connectTimeout", alias.getConnectionTimeout(), parameter.getParameters());

            // lookup ssl config parameter
            PolicyActionParameter sslConfigParameter = ConvertorHelper.getPolicyParameter("endpointSSLConfig",
                    parameter.getParameters());
            // SSL settings are nested inside the external endpoint parameter; when they are
            // absent, only the URI and timeouts are updated.
            if (sslConfigParameter != null) {
                // update keystore alias, key alias parameters in ssl config
                AliasHelperUtils.replaceValue("keyStoreAlias", alias.getKeystoreAlias(), sslConfigParameter.getParameters());
                AliasHelperUtils.replaceValue("keyAlias", alias.getKeyAlias(), sslConfigParameter.getParameters());
            }
        }
    }
}
