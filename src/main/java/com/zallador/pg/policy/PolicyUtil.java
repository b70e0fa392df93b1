package com.zallador.pg.policy;

import com.zallador.apigateway.api.model.policy.Policy;
import com.zallador.apigateway.api.model.policy.PolicyAction;
import com.zallador.pg.config.ConfigProvider;

import java.util.Objects;

/**
 * Helpers over design-time policy actions.
 */
public final class PolicyUtil {

    private PolicyUtil() {
    }

    /**
     * The policy the action belongs to, from the policy cache, or null when the action names no
     * parent policy or that policy is not known.
     */
    public static Policy getParentPolicy(PolicyAction policyAction) {
        if (policyAction == null || policyAction.getParentPolicyId() == null) {
            return null;
        }
        return getPolicyObjectProvider().getPolicyFromCache(policyAction.getParentPolicyId());
    }

    /**
     * Whether two policy actions have the same template and the same parameters.
     */
    public static boolean comparePolicyActions(PolicyAction first, PolicyAction second) {
        if (first == second) {
            return true;
        }
        if (first == null || second == null) {
            return false;
        }
        return Objects.equals(first.getTemplateKey(), second.getTemplateKey())
                && Objects.equals(String.valueOf(first.getParameters()), String.valueOf(second.getParameters()));
    }

    private static PolicyObjectProvider getPolicyObjectProvider() {
        return (PolicyObjectProvider) ConfigProvider.getInstance().getBeanProvider().getBean("policyObjectProvider");
    }
}
