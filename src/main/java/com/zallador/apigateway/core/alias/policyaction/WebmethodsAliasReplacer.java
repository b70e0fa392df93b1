/*
 * Fills webMethods alias details into a policy action's parameters. replaceTemplate copies the
 * stage key onto the wrapper and gathers every parameter with ID esbAlias. For each value equal to
 * the alias name, it hands that parameter to replaceValues. replaceValues writes the alias's
 * service name, run-as user and spec flag into an invokeISService child keyed by the alias name.
 * getOrCreateParams makes sure each level has a child list to write into.
 */
package com.zallador.apigateway.core.alias.policyaction;

import com.zallador.apigateway.api.model.alias.WebmethodsAlias;
import com.zallador.apigateway.api.model.policy.PolicyActionParameter;
import com.zallador.apigateway.core.alias.AliasHelperUtils;
import com.zallador.apigateway.core.alias.AliasTemplateReplacer;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.policy.ConvertorHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * WebMethods Alias template replacer
 *
 */
public class WebmethodsAliasReplacer implements AliasTemplateReplacer<PolicyActionWrapper, WebmethodsAlias> {

    private static final PGLoggingResources LOG_RES = new PGLoggingResources(WebmethodsAliasReplacer.class,
            ILoggerProvider.LoggingFacility.POLICY_MANAGEMENT);

    @Override
    public void replaceTemplate(final PolicyActionWrapper policyAction, final WebmethodsAlias alias) {
        // Runs first and outside the try, so the stage key is set even when the replacement below
        // fails.
        policyAction.setStageKey(policyAction.getPolicyAction().getStageKey());
        List<PolicyActionParameter> aliasParameters = ConvertorHelper.getAllPolicyParametersByID("esbAlias", policyAction.getParameters());
        try {
            for (PolicyActionParameter aliasParameter : aliasParameters) {
                // A parameter that lists the alias name twice gets replaceValues run on it twice.
                for (String aliasValue : aliasParameter.getValues()) {
                    if (alias.getName().equals(aliasValue)) {
                        replaceValues(alias, aliasParameter);
                    }
                }
            }
        } catch (Exception ex) {
            // Failures are logged under message 0004.0040 and not rethrown, so values written
            // before the error stay in place.
            LOG_RES.logger().error("0004.0040", ex);
        }
    }

    private void replaceValues(WebmethodsAlias alias, PolicyActionParameter aliasParam) {

        String serviceName = alias.getServiceName();
        String runAsUser = alias.getRunAsUser();
        boolean complyToISSpec = alias.isComplyToISSpec();
        // The invokeISService child is looked up in, or added to, the esbAlias parameter's own
        // child list, keyed by the alias name.
        PolicyActionParameter invokeISServiceParam = AliasHelperUtils.findOrCreateParam("invokeISService", alias.getName(), getOrCreateParams(aliasParam));
        AliasHelperUtils.replaceValue("serviceName", serviceName, getOrCreateParams(invokeISServiceParam));
        AliasHelperUtils.replaceValue("runAsUser", runAsUser, getOrCreateParams(invokeISServiceParam));
        // The flag is stored as text, so true becomes "true".
        AliasHelperUtils.replaceValue("complyToISSpec", String.valueOf(complyToISSpec), getOrCreateParams(invokeISServiceParam));
    }

    private List<PolicyActionParameter> getOrCreateParams(PolicyActionParameter param) {
        List<PolicyActionParameter> parameters = param.getParameters();
        if (parameters == null) {
            // The new list is attached before it is returned, so entries added to it later stay on
            // the parameter.
            parameters = new ArrayList<>();
            param.setParameters(parameters);
        }
        return parameters;
    }
}
