package com.zallador.pg.transports;

import org.apache.synapse.MessageContext;

import com.zallador.pg.config.endpoints.address.BaseEndpoint;

/**
 * A transport the gateway sends messages to native services with (HTTP, JMS, the server itself).
 */
public interface APIGatewayTransport {

    /**
     * Sends the message to the endpoint and puts the response on the message context.
     *
     * @return true when the message was sent
     */
    boolean send(MessageContext messageContext, BaseEndpoint endPoint);

    /**
     * Hands a message received by the transport to the gateway.
     *
     * @return true when the message was accepted
     */
    boolean receive(APIGatewayReceiveData data);

    /**
     * @return true when the transport must also be registered as an Axis2 transport sender
     */
    boolean shldRegisterToAxis2();

    /**
     * @return the convertor between the message context and the transport's message
     */
    ITransportDataConvertor getConvertor();
}
