package com.zallador.apigateway.runtime.provider.policy;

import com.zallador.pg.policy.IPolicyDelegator;

import org.apache.neethi.Policy;
import org.apache.synapse.Mediator;
import org.apache.synapse.MessageContext;

/**
 * Rampart policy delegator. Holds the neethi policy built for a rampart
 * policy action and the mediator that is run for it.
 * 
 */
public class RampartDelegator implements IPolicyDelegator {

	/**
	 * The policy is set at construction. The mediator stays null until setMediator is called.
	 */
	Policy neethiPolicy;
	Mediator mediator;

	public RampartDelegator(final Policy policy) {
		neethiPolicy = policy;
	}

	/**
	 * Runs the mediator of this delegator on the message
	 * 
	 * @param synCtx
	 */
	public boolean run(final MessageContext synCtx) {

		return mediator.mediate(synCtx);
	}

	public Policy getNeethiPolicy() {
		return neethiPolicy;
	}

	public void setNeethiPolicy(final Policy neethiPolicy) {
		this.neethiPolicy = neethiPolicy;
	}

	public Mediator getMediator() {
		return mediator;
	}

	public void setMediator(final Mediator mediator) {
		this.mediator = mediator;
	}
}
