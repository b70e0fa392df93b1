/*
 * Declares two lookups by id for both policies and policy actions, one reading the cache and one
 * reading persistence, so callers choose which source to use.
 */
package com.zallador.pg.policy;

import com.zallador.apigateway.api.model.policy.Policy;
import com.zallador.apigateway.api.model.policy.PolicyAction;

/**
 * Gives the cached design-time policies and policy actions.
 */
public interface PolicyObjectProvider {

    Policy getPolicyFromCache(String policyID);

    PolicyAction getPolicyActionFromCache(String policyActionID);

    PolicyAction getPolicyActionFromPersistence(String policyActionId);

    Policy getPolicyFromPersistence(String policyID);
}
