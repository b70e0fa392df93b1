/*
 * Declares lookup, creation, update and deletion of runtime policies and runtime policy actions.
 * Only the action create and update methods declare a checked exception, and they return the
 * concrete RuntimePolicyAction rather than IPolicy.
 */
package com.zallador.pg.policy;

import com.zallador.apigateway.api.model.policy.Policy;
import com.zallador.apigateway.api.model.policy.PolicyAction;
import com.zallador.apigateway.runtime.provider.policy.RuntimePolicyAction;

/**
 * The runtime form of the policies and policy actions.
 */
public interface IRuntimePolicyManager {

    IPolicy getRuntimePolicy(String id);

    IPolicy createRuntimePolicy(Policy policy);

    IPolicy updateRuntimePolicy(Policy policy);

    IPolicy deleteRuntimePolicy(String id);

    IPolicy getRuntimePolicyAction(String id);

    RuntimePolicyAction createRuntimePolicyAction(PolicyAction action) throws Exception;

    RuntimePolicyAction updateRuntimePolicyAction(PolicyAction action) throws Exception;

    IPolicy deleteRuntimePolicyAction(String id);
}
