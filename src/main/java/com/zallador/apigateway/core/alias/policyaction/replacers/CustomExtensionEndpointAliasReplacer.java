/*
 * Copies an endpoint alias into the "externalEndpoint" parameter of a custom extension action. It
 * replaces the endpoint URI template and sets the read and connect timeouts from the alias. When
 * an "endpointSSLConfig" child exists, it also sets the keystore, key and truststore aliases.
 * Without an "externalEndpoint" parameter the action is left untouched.
 */
package com.zallador.apigateway.core.alias.policyaction.replacers;

import com.zallador.apigateway.api.model.alias.EndpointAlias;
import com.zallador.apigateway.api.model.policy.PolicyActionParameter;
import com.zallador.apigateway.core.alias.AliasHelperUtils;
import com.zallador.apigateway.core.alias.policyaction.PolicyActionEndpointAliasReplacer;
import com.zallador.apigateway.core.alias.policyaction.PolicyActionWrapper;
import com.zallador.pg.policy.ConvertorHelper;

public class CustomExtensionEndpointAliasReplacer extends PolicyActionEndpointAliasReplacer {

    @Override
    public void replaceTemplate(PolicyActionWrapper policyAction, EndpointAlias alias) {

        LOG_RES.logger().debug("0004.0019", new Object[]{policyAction, alias.getName()});
        // Only the first "externalEndpoint" parameter is updated, and a missing one ends the call
        // early.
        PolicyActionParameter parameter = ConvertorHelper.getPolicyParameter("externalEndpoint", policyAction.getParameters());
        if (parameter == null) {
            return;
        }

        // Passes null as the second argument, where the routing replacers pass a template key such
        // as "routeTo".
        AliasHelperUtils.replaceEndpointUriTemplate(parameter.getParameters(), null, alias);

        // The timeouts are boxed as Integer values, so the stored values are numbers rather than
        // strings.
        AliasHelperUtils.replaceValue("readTimeout", Integer.valueOf(alias.getReadTimeout()), parameter.getParameters());
        AliasHelperUtils.replaceValue("connectTimeout", Integer.valueOf(alias.getConnectionTimeout()), parameter.getParameters());

        // The SSL settings are looked up under the external endpoint, not the action root, and are
        // optional.
        PolicyActionParameter sslConfigParameter = ConvertorHelper.getPolicyParameter("endpointSSLConfig", parameter.getParameters());

        if (sslConfigParameter != null) {
            AliasHelperUtils.replaceValue("keyStoreAlias", alias.getKeystoreAlias(), sslConfigParameter.getParameters());
            AliasHelperUtils.replaceValue("keyAlias", alias.getKeyAlias(), sslConfigParameter.getParameters());
            AliasHelperUtils.replaceValue("truststoreAlias", alias.getTruststoreAlias(), sslConfigParameter.getParameters());
        }

    }
}
