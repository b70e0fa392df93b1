/*
 * Creates an evaluator for a given policy action, policy holder and stage key; BEAN_NAME holds the
 * string name of the factory bean.
 */
package com.zallador.apigateway.runtime.provider.effectivepolicy;

import com.zallador.apigateway.runtime.provider.policy.RuntimePolicyAction;
import com.zallador.pg.policy.IPolicyHolder;

public interface IEffectivePolicyEvaluatorFactory {

	public static final String BEAN_NAME = "effectivePolicyEvaluatorFactory";
	
	
	public IEffectivePolicyEvaluator getEffectivePolicyEvalautor(RuntimePolicyAction policyAction, IPolicyHolder holder,
			String stageSequenceKey);
	
}
