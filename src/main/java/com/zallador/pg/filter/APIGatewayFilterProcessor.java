package com.zallador.pg.filter;

import org.apache.synapse.MessageContext;

/**
 * A filter run by the HTTP handlers before a request is processed, and on its fault response.
 */
public interface APIGatewayFilterProcessor {

    /**
     * @throws com.zallador.pg.exceptions.APIGatewayFilterProcessorException to reject the request
     */
    void handleIncoming(APIGatewayFilterProcessorData data);

    /**
     * Called when a request ends with a fault.
     */
    void handleOutgoingFault(MessageContext context);
}
