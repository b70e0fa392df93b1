package com.zallador.pg.policy;

import org.apache.synapse.MessageContext;

/**
 * Something that mediates a message, such as a stage of a policy sequence.
 */
public interface IMediator {

    boolean mediate(MessageContext ctx);
}
