/*
 * Turns a conflict found while enforcing policies on an API into entries of an enforcement
 * validation message. Each call adds one resource error, either to the message passed in or to a
 * new one made for the API. Repeated calls can therefore gather the errors of several paths and
 * operations into one message. Policy names and scopes come from the cache of the policy object
 * provider bean, and the action's own names are used when no policy is found there.
 */
package com.zallador.pg.utils;

import java.util.List;
import java.util.Map;

import com.zallador.apigateway.api.model.GatewayAPI;
import com.zallador.apigateway.api.model.policy.Policy;
import com.zallador.apigateway.api.model.policy.PolicyAction;
import com.zallador.apigateway.api.model.policy.exception.EnforcementValidationError;
import com.zallador.apigateway.api.model.policy.exception.EnforcementValidationMessage;
import com.zallador.apigateway.api.model.policy.exception.PolicyDetails;
import com.zallador.apigateway.api.model.policy.exception.ResourcePolicyValidationError;
import com.zallador.pg.config.ConfigProvider;
import com.zallador.pg.exceptions.EffectivePolicyException;
import com.zallador.pg.policy.PolicyObjectProvider;

/**
 * Builds the report of a policy enforcement that conflicts with the other policies of an API.
 */
public final class EnforcementUtils {

    private EnforcementUtils() {
    }

    /**
     * Adds to the validation message (created for the API when null) the error of one resource:
     * where it is, what kind of conflict, the message of the exception and the policies whose
     * actions of the conflicting template take part in it.
     *
     * @param effectivePolicyMap the actions in effect, by policy id
     * @return the validation message
     */
    public static EnforcementValidationMessage getEffectivePolicyExceptionDetail(GatewayAPI api,
            EnforcementValidationMessage error, String pathKey, String operationKey,
            Map<String, List<PolicyAction>> effectivePolicyMap, EffectivePolicyException ex,
            EnforcementValidationError.ErrorType typeOfException, String conflictTemplateId, boolean isSameStage) {
        // A new message carries the API id and name only when the API is given.
        EnforcementValidationMessage message = error;
        if (message == null) {
            message = new EnforcementValidationMessage();
            if (api != null) {
                message.setApiId(api.getId());
                message.setApiName(api.getApiName());
            }
        }
        ResourcePolicyValidationError resourceError = new ResourcePolicyValidationError();
        resourceError.setResource(pathKey);
        resourceError.setMethod(operationKey);
        resourceError.setError(new EnforcementValidationError(typeOfException, conflictTemplateId, isSameStage));
        resourceError.setErrorMessage(ex == null ? null : ex.getMessage());
        if (effectivePolicyMap != null) {
            for (Map.Entry<String, List<PolicyAction>> entry : effectivePolicyMap.entrySet()) {
                PolicyDetails details = null;
                for (PolicyAction action : entry.getValue()) {
                    // Only actions of the conflicting template count; a null template id skips
                    // every action, so the error then lists no conflicting policies.
                    if (action == null || conflictTemplateId == null
                            || !conflictTemplateId.equals(action.getTemplateKey())) {
                        continue;
                    }
                    // Details are built once per policy, on its first matching action, so the
                    // stage key comes from that action; later matching actions only add their ids.
                    if (details == null) {
                        details = new PolicyDetails();
                        details.setPolicyId(entry.getKey());
                        Policy policy = getPolicy(entry.getKey());
                        details.setNames(policy != null ? policy.getNames() : action.getNames());
                        details.setPolicyScope(policy != null ? policy.getPolicyScope() : null);
                        details.setStageKey(action.getStageKey());
                    }
                    details.addPolicyActionsIds(action.getId());
                }
                // A policy with no action of the conflicting template is left out of the error
                // entirely.
                if (details != null) {
                    resourceError.addConflictingPolicies(details);
                }
            }
        }
        message.addErrorOnResource(resourceError);
        return message;
    }

    private static Policy getPolicy(String policyId) {
        // If that bean is not a PolicyObjectProvider, null is returned, and the caller then uses
        // the action's names and no scope.
        Object provider = ConfigProvider.getInstance().getBeanProvider().getBean("policyObjectProvider");
        return provider instanceof PolicyObjectProvider ? ((PolicyObjectProvider) provider).getPolicyFromCache(policyId)
                : null;
    }
}
