/*
 * Adds, removes and validates the placement of one policy action in a holder's sequence.
 */
package com.zallador.apigateway.runtime.provider.effectivepolicy;

import com.zallador.pg.policy.IAssociationCallback;

public interface IEffectivePolicyEvaluator {

	public void addPolicyAction();

	public void removePolicyAction();

	public IAssociationCallback validateConditions();

}
