package com.zallador.pg.mediators.factory;

import org.apache.synapse.Mediator;

import com.zallador.apigateway.api.model.policy.PolicyAction;

/**
 * Creates the Synapse mediator that enforces a policy action. Factories are registered by policy
 * action template key.
 */
public abstract class PolicyActionMediatorFactory {

    /**
     * @return the mediator of the policy action, or null when the action needs none
     */
    public abstract Mediator createMediator(PolicyAction action);
}
