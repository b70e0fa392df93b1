/*
 * Declares lookups of a policy or policy action by id, creation of both, and queries across
 * policies. Only the two create methods declare a checked exception, and createPolicy takes an
 * extra boolean flag.
 */
package com.zallador.pg.policy;

import com.zallador.apigateway.api.model.GatewayAPI;
import com.zallador.apigateway.api.model.policy.Policy;
import com.zallador.apigateway.api.model.policy.PolicyAction;
import java.util.List;

/**
 * Design-time access to policies and policy actions.
 */
public interface IPolicyManager {

    Policy getPolicy(String policyID);

    PolicyAction getPolicyAction(String id);

    void createPolicyAction(PolicyAction policyAction) throws Exception;

    void createPolicy(Policy policy, boolean createEGRule) throws Exception;

    List<Policy> getAllEGPolicies();

    List<GatewayAPI> getAssociatedAPIsForPolicy(String policyID);
}
