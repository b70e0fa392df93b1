/*
 * Checks the entry protocol values of a policy action only when its parent policy is global and
 * active. All protocol values from the action's parameters are gathered and passed to
 * GlobalPolicyUtils, together with the APIs that policy covers. Any failure during that check is
 * rethrown as PolicyValidationException.
 */
package com.zallador.apigateway.core.validators;

import com.zallador.apigateway.api.model.GatewayAPI;
import com.zallador.apigateway.api.model.policy.Policy;
import com.zallador.apigateway.api.model.policy.PolicyAction;
import com.zallador.apigateway.api.model.policy.PolicyActionParameter;
import com.zallador.apigateway.api.model.policy.PolicyScope;
import com.zallador.apigateway.core.policy.GlobalPolicyUtils;
import com.zallador.pg.config.IPolicyActionValidator;
import com.zallador.pg.exceptions.PolicyValidationException;
import com.zallador.pg.policy.PolicyUtil;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Checks the entry protocols of an active global policy against the APIs the policy applies to.
 */
public class SOAPVersionValidator implements IPolicyActionValidator {

    @Override
    public void validate(PolicyAction policyAction) throws PolicyValidationException {
        Policy parentPolicy = PolicyUtil.getParentPolicy(policyAction);
        // An action with no parent, a non-global parent or an inactive parent is accepted without
        // any check.
        if (parentPolicy == null || parentPolicy.getPolicyScope() != PolicyScope.GLOBAL || !parentPolicy.isActive()) {
            return;
        }

        // This lookup sits outside the try, so its exceptions propagate unwrapped.
        List<GatewayAPI> activeAPIs = GlobalPolicyUtils.getAPIForGlobalPolicy(parentPolicy.getId(), false, true);
        try {
            // The set merges the values of every parameter and drops duplicates. For example, [a]
            // and [a, b] yield two entries.
            Set<String> transportProtocols = new HashSet<>();
            for (PolicyActionParameter param : policyAction.getParameters()) {
                transportProtocols.addAll(param.getValues());
            }
            GlobalPolicyUtils.checkTransports(activeAPIs, transportProtocols.toArray(new String[0]));
        } catch (Exception ex) {
            throw new PolicyValidationException(ex.getMessage(), ex);
        }
    }

    @Override
    public boolean isApplicable(String policyActionTemplateID) {
        return "entryProtocolPolicy".equals(policyActionTemplateID);
    }
}
