package com.zallador.pg.config.endpoints.address;

import org.apache.synapse.MessageContext;

/**
 * The handler a service uses to reach its target endpoints (beans "pgAddressEndpointHandler"
 * for SOAP services and "pgHttpEndpointHandler" for REST, OData and GraphQL services).
 */
public interface IEndpointHandler {

    /**
     * Sends the message to the endpoint and puts the endpoint's answer on the message.
     *
     * @return true when the message was sent
     */
    boolean send(MessageContext messageContext, BaseEndpoint endpoint);
}
