/*
 * Adds the region and credentials of an AWS configuration alias to the "awsLambda" parameter of a
 * policy action. Nothing happens when the action has no parameters or no "awsLambda" entry. The
 * two credential values are looked up through PassManHelper from the handles the alias holds. Only
 * the plain values go into the action.
 */
package com.zallador.apigateway.core.alias.policyaction.replacers;

import com.zallador.apigateway.api.model.alias.AWSConfigurationAlias;
import com.zallador.apigateway.api.model.policy.PolicyActionParameter;
import com.zallador.apigateway.core.alias.AliasTemplateReplacer;
import com.zallador.apigateway.core.alias.policyaction.PolicyActionWrapper;
import com.zallador.pg.config.ConfigProvider;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.logging.provider.ILoggingResources;
import com.zallador.pg.policy.ConvertorHelper;
import com.zallador.pg.security.ws.utils.PassManHelper;

import java.util.Collections;
import java.util.List;

public class AWSConfigurationAliasReplacer implements AliasTemplateReplacer<PolicyActionWrapper, AWSConfigurationAlias> {

    /**
     * Logs under the alias-management facility, with message code 0004.0019 naming the action and
     * alias.
     */
    private final static ILoggingResources LOG_RES = ConfigProvider.getInstance().getLoggingProvider()
                                                                                  .getLoggingResources(AWSConfigurationAliasReplacer.class,
                                                                                                       ILoggerProvider.LoggingFacility.ALIAS_MANAGEMENT);

    @Override
    public void replaceTemplate(PolicyActionWrapper policyAction, AWSConfigurationAlias alias) {
        LOG_RES.logger().debug("0004.0019", new Object[]{policyAction, alias.getName()});

        final List<PolicyActionParameter> rootParams = policyAction.getParameters();
        // Returns quietly when there is no parameter list, before any lookup on it.
        if (rootParams == null) {
            return;
        }

        // Only the first matching "awsLambda" parameter is filled in.
        PolicyActionParameter awsLambda = ConvertorHelper.getPolicyParameter("awsLambda", policyAction.getParameters());
        if (awsLambda == null) {
            return;
        }
        List<PolicyActionParameter> awsLambdaParams = awsLambda.getParameters();

        // The three parameters are appended rather than replaced, so each call adds three entries
        // to the awsLambda list.
        awsLambdaParams.add(ConvertorHelper.createPolicyActionParameterFromTemplateKey("region", Collections.singletonList(alias.getRegion())));

        // The alias stores only a handle, so the actual key is fetched here before being placed in
        // the parameter.
        String accessKeyId = PassManHelper.getPassword(alias.getAccessKeyIdHandle());
        awsLambdaParams.add(ConvertorHelper.createPolicyActionParameterFromTemplateKey("accessKeyId",
                                                                                        Collections.singletonList(accessKeyId)));

        // Resolved the same way as the access key id, from its own handle on the alias.
        String secretAccessKey = PassManHelper.getPassword(alias.getSecretsAccessKeyHandle());
        awsLambdaParams.add(ConvertorHelper.createPolicyActionParameterFromTemplateKey("secretAccessKey",
                                                                                       Collections.singletonList(secretAccessKey)));

    }
}
