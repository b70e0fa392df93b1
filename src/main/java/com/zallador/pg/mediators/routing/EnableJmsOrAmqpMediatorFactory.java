/*
 * The factory holds no state and hands each action to EnableJmsOrAmqpMediator.fromPolicyAction,
 * returning the mediator it builds.
 */
package com.zallador.pg.mediators.routing;

import org.apache.synapse.Mediator;

import com.zallador.apigateway.api.model.policy.PolicyAction;
import com.zallador.pg.mediators.factory.PolicyActionMediatorFactory;

/**
 * The factory of the "enableJmsORAmqp" policy action.
 */
public class EnableJmsOrAmqpMediatorFactory extends PolicyActionMediatorFactory {

    @Override
    public Mediator createMediator(PolicyAction action) {
        return EnableJmsOrAmqpMediator.fromPolicyAction(action);
    }
}
