/*
 * Resolves an endpoint alias inside a content-based routing action. The "routeTo" endpoint
 * templates are replaced first in the action's top-level parameters. Then they are replaced in the
 * children of each rule parameter under getRulesTemplateKey. A subclass changes only that key to
 * reuse the same flow for other rule types.
 */
package com.zallador.apigateway.core.alias.policyaction.replacers;

import com.zallador.apigateway.api.model.alias.EndpointAlias;
import com.zallador.apigateway.api.model.policy.PolicyActionParameter;
import com.zallador.apigateway.core.alias.AliasHelperUtils;
import com.zallador.apigateway.core.alias.policyaction.PolicyActionEndpointAliasReplacer;
import com.zallador.apigateway.core.alias.policyaction.PolicyActionWrapper;
import com.zallador.pg.policy.ConvertorHelper;

import java.util.List;

public class ContentBasedRoutingEndpointAliasReplacer extends PolicyActionEndpointAliasReplacer {

    @Override
    public void replaceTemplate(PolicyActionWrapper policyAction, EndpointAlias alias) {

        LOG_RES.logger().debug("0004.0019", new Object[]{policyAction, alias.getName()});
        final List<PolicyActionParameter> aliasParams = policyAction.getParameters();
        // This covers the default route at the top level, apart from the per-rule routes handled
        // below.
        AliasHelperUtils.replaceEndpointPropTemplates(aliasParams,
                                     "routeTo",
                                     alias);

        // The key comes from an overridable method, so the same lookup serves "contentRules" here
        // and other rule keys in subclasses.
        List<PolicyActionParameter> ruleParameters = ConvertorHelper.getAllPolicyParametersByID(getRulesTemplateKey(), aliasParams);

        // With no rule list, only the top-level route is replaced.
        if (ruleParameters != null) {
            // Each rule carries its own routeTo, so every rule is updated, not only the first.
            for (PolicyActionParameter ruleParam : ruleParameters) {
                AliasHelperUtils.replaceEndpointPropTemplates(ruleParam.getParameters(),
                                             "routeTo",
                                             alias);
            }
        }
    }

    /**
     * Returns the template key of the routing rules. Subclasses override it to reuse the parent's code.
     */
    protected String getRulesTemplateKey() {
        return "contentRules";
    }

}
