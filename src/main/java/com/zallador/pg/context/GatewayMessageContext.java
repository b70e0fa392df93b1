package com.zallador.pg.context;

import com.zallador.apigateway.api.content.type.IContent;
import com.zallador.pg.service.Service;

import org.apache.synapse.MessageContext;

/**
 * A message context of the gateway, whatever the transport it came in on: it knows the gateway
 * service being called and gives access to the payload of the current direction (the request
 * while the request is mediated, the response after that).
 */
public interface GatewayMessageContext extends MessageContext {

    /**
     * @return the gateway service this message is addressed to, or null before it is resolved.
     */
    Service getService();

    /**
     * @return the payload of the current direction as content, or null when there is none.
     */
    IContent createContent();

    /**
     * Replaces the payload of the current direction.
     */
    void setContent(IContent content) throws Exception;
}
