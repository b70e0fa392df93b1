package com.zallador.pg.policy.association;

import com.zallador.apigateway.api.model.GatewayAPI;
import com.zallador.pg.exceptions.EffectivePolicyException;
import com.zallador.pg.scope.APIPolicyIndex;

/**
 * Builds the policy index of one kind of API (T is its API definition type).
 */
public interface IAPIPolicyHandler<T> {

    APIPolicyIndex createPolicyIndex(GatewayAPI api, IPolicyDependencyEvaluator evaluator) throws EffectivePolicyException;
}
