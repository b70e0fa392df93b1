/*
 * Applies a Rampart action's Neethi policy to a holder, but only when the holder implements
 * IAxis2PolicyInterface; add and remove leave other holders unchanged. Adding runs the holder's
 * deployment handling and attaches the policy to the policy subject. When both the PolicyInclude
 * and the policy exist, it then records the policy in the include, applies it, and registers the
 * action in the holder's in-line in-sequence under the stage sequence key. Removing drops the
 * policy by id and name and reapplies what remains. Condition validation yields a callback with no
 * conditions.
 */
package com.zallador.apigateway.runtime.provider.effectivepolicy;

import com.zallador.apigateway.runtime.provider.policy.APIPolicyAssociationCallback;
import com.zallador.apigateway.runtime.provider.policy.RampartDelegator;
import com.zallador.apigateway.runtime.provider.policy.RuntimePolicyAction;
import com.zallador.apigateway.runtime.provider.service.soap.IAxis2PolicyInterface;
import com.zallador.pg.policy.IAssociationCallback;
import com.zallador.pg.policy.IPolicyHolder;

import org.apache.axis2.description.PolicyInclude;
import org.apache.axis2.description.PolicySubject;
import org.apache.neethi.Policy;

/**
 * <code>RampartEffectivePolicyEvaluator</code> attaches and detaches the Neethi policy of a Rampart policy action
 * on an Axis2 policy holder.
 * 
 */

public class RampartEffectivePolicyEvaluator implements IEffectivePolicyEvaluator {

	/**
	 * Set once in the constructor; add and remove both read them and keep no other state.
	 */
	IPolicyHolder holder;
	RuntimePolicyAction action;
	String stageSequenceKey;

	public RampartEffectivePolicyEvaluator(RuntimePolicyAction policyAction, IPolicyHolder holder,
			String stageSequenceKey) {
		this.holder = holder;
		this.action = policyAction;
		this.stageSequenceKey = stageSequenceKey;
	}

	@Override
	public void addPolicyAction() {

		if (!(holder instanceof IAxis2PolicyInterface))
			return;

		IAxis2PolicyInterface axis2PolicyInstance = ((IAxis2PolicyInterface) holder);
		// Runs before the policy subject and include are read, so they reflect the holder after
		// deployment handling.
		axis2PolicyInstance.handleDeployment();

		// The action's delegate must be a RampartDelegator, or this cast throws
		// ClassCastException.
		RampartDelegator delegator = ((RampartDelegator) action.getDelegate());
		Policy svcEffectivePolicy = delegator.getNeethiPolicy();

		PolicySubject policySubject = axis2PolicyInstance.getPolicySubject();
		PolicyInclude pi = axis2PolicyInstance.getPolicyInclude();

		policySubject.attachPolicy(svcEffectivePolicy);

		// With no include or no policy, the steps below are skipped: nothing is applied and the
		// action is not registered in the sequence.
		if (pi != null && svcEffectivePolicy != null) {
			pi.addPolicyElement(1, svcEffectivePolicy);
			try {
				// The action is registered in the in-line in-sequence only after the policy
				// applies; an exception from either call is thrown on unchecked.
				axis2PolicyInstance.applyPolicy(svcEffectivePolicy);
				holder.getTargetInLineInSequence().addPolicy(action, stageSequenceKey);
			} catch (Exception e) {
				throw new IllegalStateException("Failed to apply policy action " + action.getId(), e);
			}
		}
	}

	public void removePolicyAction() {

		if (!(holder instanceof IAxis2PolicyInterface))
			return;

		IAxis2PolicyInterface axis2PolicyInstance = ((IAxis2PolicyInterface) holder);
		PolicySubject policySubject = axis2PolicyInstance.getPolicySubject();

		PolicyInclude pi = axis2PolicyInstance.getPolicyInclude();

		// The include entry is removed by id, while the subject below is detached by name when one
		// is set.
		pi.removePolicyElement(action.getId());

		// For example, an action named X with id 7 is detached as X, and an unnamed one with id 7
		// is detached as 7.
		String key = (action.getName() != null) ? action.getName() : action.getId();
		policySubject.detachPolicyComponent(key);

		try {
			// Reapplies the remaining policies; an exception is thrown on unchecked.
			axis2PolicyInstance.applyPolicy();
		} catch (Exception e) {
			throw new IllegalStateException("Failed to reapply policies after removing " + action.getId(), e);
		}

	}

	@Override
	public IAssociationCallback validateConditions() {
		// no conditions to evaluate
		return new APIPolicyAssociationCallback(action.getId(), holder.getIdentifier(), null);
	}
}
