/*
 * A contract for turning a policy template string into gateway model objects. It can produce a
 * whole Policy, a list of policy actions for several template keys, or one policy action placed by
 * sequence id and grouping type.
 */
package com.zallador.apigateway.core.migration;

import com.zallador.apigateway.api.model.policy.Policy;
import com.zallador.apigateway.api.model.policy.PolicyAction;
import com.zallador.apigateway.api.model.policy.template.PolicyMigrationSequenceType;

import java.util.List;

public interface IPolicyMigrationUtility {
    Policy convertToPolicy(String policyTemplate, String templateKey, String policyActionId) throws Exception;

    List<PolicyAction> convertToPolicyAction(String policyTemplate, List<String> templateKeys, PolicyMigrationSequenceType customSequenceType) throws Exception;

    PolicyAction convertToPolicyAction(String policyTemplate, String templateKey, int sequenceId, PolicyMigrationSequenceType groupingType) throws Exception;
}
