/*
 * Picks the evaluator for a runtime policy action from its internal policy representation. RAMPART
 * yields a RampartEffectivePolicyEvaluator and SYNAPSE an EffectivePolicyEvaluator, and both get
 * the same action, holder and stage sequence key.
 */
package com.zallador.apigateway.runtime.provider.effectivepolicy;

import com.zallador.apigateway.runtime.provider.policy.RuntimePolicyAction;
import com.zallador.pg.policy.IPolicyHolder;
import com.zallador.pg.policy.PolicyDelegatorTypes;

public class EffectivePolicyEvaluatorFactory implements IEffectivePolicyEvaluatorFactory {
	@Override
	public IEffectivePolicyEvaluator getEffectivePolicyEvalautor(RuntimePolicyAction policy,
			IPolicyHolder holder, String stageSequenceKey) {
		PolicyDelegatorTypes policyType = policy.getInternalPolicyRepresentation();
		if (null != policyType) {
			switch (policyType) {
			case RAMPART:
				return new RampartEffectivePolicyEvaluator(policy, holder, stageSequenceKey);
			case SYNAPSE:
				return new EffectivePolicyEvaluator(policy, holder, stageSequenceKey);
			}
		}
		// Reached when the representation is null or is any other constant, so callers get null
		// and must check for it.
		return null;
	}
}
