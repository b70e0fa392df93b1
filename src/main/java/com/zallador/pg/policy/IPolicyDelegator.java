package com.zallador.pg.policy;

import org.apache.synapse.MessageContext;

/**
 * Runs a policy action in the engine that represents it (Synapse mediator or Rampart policy).
 */
public interface IPolicyDelegator {

    boolean run(MessageContext synCtx);
}
