/*
 * Substitutes a simple alias's value into email destinations. Each top-level parameter with
 * template key destination is checked, and every direct child with template key emailTo has the
 * alias name replaced by the alias value.
 */
package com.zallador.apigateway.core.alias.policyaction.replacers;

import com.zallador.apigateway.api.model.alias.SimpleAlias;
import com.zallador.apigateway.api.model.policy.PolicyActionParameter;
import com.zallador.apigateway.core.alias.AliasHelperUtils;
import com.zallador.apigateway.core.alias.policyaction.PolicyActionSimpleAliasReplacer;
import com.zallador.apigateway.core.alias.policyaction.PolicyActionWrapper;

import java.util.List;

public class EmailDestinationSimpleAliasReplacer extends PolicyActionSimpleAliasReplacer {
    @Override
    public void replaceTemplate(PolicyActionWrapper policyAction, SimpleAlias alias) {
        LOG_RES.logger().debug("0004.0019", new Object[] {policyAction, alias.getName()});

        List<PolicyActionParameter> aliasParams = policyAction.getParameters();

        // Only two levels are searched: an emailTo parameter nested deeper, or sitting directly at
        // the top level, is not replaced.
        for (PolicyActionParameter policyActionParameter : aliasParams) {
            String templateKey = policyActionParameter.getTemplateKey();
            if ("destination".equals(templateKey)) {
                List<PolicyActionParameter> childParameters = policyActionParameter.getParameters();
                for (PolicyActionParameter childParam : childParameters) {
                    String templateKey1 = childParam.getTemplateKey();
                    if ("emailTo".equals(templateKey1)) {
                        // Every matching child is handled, so several emailTo entries under one
                        // destination all receive the value.
                        AliasHelperUtils.replaceTemplate(childParam, alias.getName(), alias.getValue());
                    }
                }
            }
        }
    }
}
