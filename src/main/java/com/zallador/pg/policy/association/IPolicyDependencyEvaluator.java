package com.zallador.pg.policy.association;

import com.zallador.apigateway.api.model.policy.PolicyAction;
import com.zallador.pg.exceptions.EffectivePolicyException;
import java.util.List;

/**
 * Checks the conditions policy actions place on each other.
 */
public interface IPolicyDependencyEvaluator {

    void validateConditions(List<PolicyAction> policyActions) throws EffectivePolicyException;
}
