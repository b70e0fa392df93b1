package com.zallador.pg.mediators;

import org.apache.synapse.MessageContext;
import org.apache.synapse.mediators.AbstractListMediator;

/**
 * Wraps the mediators that enforce a throttling policy; the first child is the policy mediator
 * ({@link PgMenPolicyMediator}). The children run in order and the first one that stops the message
 * ends the mediation.
 */
public class ThrottleMediator extends AbstractListMediator {

    @Override
    public boolean mediate(MessageContext synCtx) {
        return super.mediate(synCtx);
    }
}
