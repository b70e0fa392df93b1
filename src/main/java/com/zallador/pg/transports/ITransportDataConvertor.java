package com.zallador.pg.transports;

import org.apache.synapse.MessageContext;

import com.zallador.pg.config.endpoints.address.BaseEndpoint;

/**
 * Converts a message context into the message of a transport and the transport's response back into
 * the message context.
 */
public interface ITransportDataConvertor {

    /**
     * @return the transport message to send to the endpoint
     */
    Object convert(MessageContext context, BaseEndpoint endpoint) throws Exception;

    /**
     * Puts the transport's response on the message context.
     */
    void convertBack(MessageContext context, Object object) throws Exception;
}
