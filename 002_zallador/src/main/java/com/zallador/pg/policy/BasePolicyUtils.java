package com.zallador.pg.policy;

import com.zallador.apigateway.api.model.Enforcement;
import com.zallador.apigateway.api.model.PolicyEnforcements;
import com.zallador.apigateway.api.model.policy.Policy;
import com.zallador.apigateway.api.model.policy.PolicyAction;
import com.zallador.pg.config.ConfigProvider;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Policy helpers shared by design time and runtime.
 */
public class BasePolicyUtils {

    private static final List<String> ROUTING_TEMPLATE_KEYS = Collections.unmodifiableList(Arrays.asList(
            "straightThroughRouting", "contentBasedRouting", "contextBasedRouting", "loadBalancerRouting",
            "dynamicRouting", "mashupRouting", "jmsRouting", "amqpRouting"));

    private static final List<String> ENTRY_PROTOCOL_TEMPLATE_KEYS = Collections.unmodifiableList(Arrays.asList(
            "entryProtocolPolicy", "wsEntryProtocolPolicy"));

    protected BasePolicyUtils() {
    }

    /**
     * Template keys of the routing policy actions.
     */
    public static List<String> getRoutingTemplateKeys() {
        return ROUTING_TEMPLATE_KEYS;
    }

    /**
     * Template keys of the policy actions that choose the transports an API is exposed on.
     */
    public static List<String> getentryProtocolTemplateKeys() {
        return ENTRY_PROTOCOL_TEMPLATE_KEYS;
    }

    /**
     * The first action of the policy's stage whose template key is the given one, or null.
     */
    public static PolicyAction getPolicyActionFromPolicy(Policy policy, String templateKey, String stageKey) {
        return getPolicyActionFromPolicy(policy, Collections.singletonList(templateKey), stageKey);
    }

    /**
     * The first action of the policy's stage whose template key is one of the given ones, or
     * null. Enforcements whose action is not known are skipped.
     */
    public static PolicyAction getPolicyActionFromPolicy(Policy policy, List<String> templateKeys, String stageKey) {
        if (policy == null || templateKeys == null || policy.getPolicyEnforcements() == null) {
            return null;
        }
        PolicyObjectProvider provider = getPolicyObjectProvider();
        for (PolicyEnforcements policyEnforcement : policy.getPolicyEnforcements()) {
            if (stageKey != null && !stageKey.equals(policyEnforcement.getStageKey())) {
                continue;
            }
            if (policyEnforcement.getEnforcements() == null) {
                continue;
            }
            for (Enforcement enforcement : policyEnforcement.getEnforcements()) {
                PolicyAction action = provider.getPolicyActionFromCache(enforcement.getEnforcementObjectId());
                if (action != null && templateKeys.contains(action.getTemplateKey())) {
                    return action;
                }
            }
        }
        return null;
    }

    protected static PolicyObjectProvider getPolicyObjectProvider() {
        return (PolicyObjectProvider) ConfigProvider.getInstance().getBeanProvider().getBean("policyObjectProvider");
    }
}
