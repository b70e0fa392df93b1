package com.zallador.pg.policy;

import com.zallador.apigateway.api.model.Enforcement;
import com.zallador.apigateway.api.model.GatewayAPI;
import com.zallador.apigateway.api.model.PolicyEnforcements;
import com.zallador.apigateway.api.model.policy.APIResourceIndex;
import com.zallador.apigateway.api.model.policy.GlobalPolicyAPIMethodIndex;
import com.zallador.apigateway.api.model.policy.Policy;
import com.zallador.apigateway.api.model.policy.PolicyAction;
import com.zallador.pg.config.ConfigProvider;

import java.util.ArrayList;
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

    /**
     * All actions of the policy's stage whose template key is the given one, in enforcement
     * order. The list is a new, modifiable one and empty when nothing matches.
     */
    public static List<PolicyAction> getPolicyActionsFromPolicy(Policy policy, String templateKey, String stageKey) {
        List<PolicyAction> actions = new ArrayList<>();
        PolicyEnforcements policyEnforcement = policy == null || policy.getPolicyEnforcements() == null ? null
                : getStageEnforcementFromAPI(policy, stageKey);
        if (policyEnforcement == null || policyEnforcement.getEnforcements() == null) {
            return actions;
        }
        PolicyObjectProvider provider = getPolicyObjectProvider();
        for (Enforcement enforcement : policyEnforcement.getEnforcements()) {
            PolicyAction action = provider.getPolicyActionFromCache(enforcement.getEnforcementObjectId());
            if (action != null && templateKey.equals(action.getTemplateKey())) {
                actions.add(action);
            }
        }
        return actions;
    }

    /**
     * The first enforcement of the policy with the given stage key, or null.
     */
    public static PolicyEnforcements getStageEnforcementFromAPI(Policy policy, String stageKey) {
        for (PolicyEnforcements policyEnforcements : policy.getPolicyEnforcements()) {
            if (policyEnforcements.getStageKey().equals(stageKey)) {
                return policyEnforcements;
            }
        }
        return null;
    }

    /**
     * Lists the API in the index without a resource restriction, so the policy applies to all of
     * its resources and methods.
     */
    public static void addAllApplicableResource(GatewayAPI api, GlobalPolicyAPIMethodIndex index) {
        APIResourceIndex apiIndex = new APIResourceIndex();
        apiIndex.setApiId(api.getId());
        index.getApplicableApis().putIfAbsent(api.getId(), apiIndex);
    }

    protected static PolicyObjectProvider getPolicyObjectProvider() {
        return (PolicyObjectProvider) ConfigProvider.getInstance().getBeanProvider().getBean("policyObjectProvider");
    }
}
