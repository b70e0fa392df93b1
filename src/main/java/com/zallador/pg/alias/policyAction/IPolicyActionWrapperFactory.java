package com.zallador.pg.alias.policyAction;

import com.zallador.apigateway.api.model.policy.PolicyAction;

/**
 * Creates the alias-aware wrapper of a policy action.
 */
public interface IPolicyActionWrapperFactory {

    IPolicyActionWrapper getInstance(PolicyAction policyAction);
}
