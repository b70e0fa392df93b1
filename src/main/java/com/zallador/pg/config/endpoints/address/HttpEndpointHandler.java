package com.zallador.pg.config.endpoints.address;

import org.apache.synapse.MessageContext;

import com.zallador.pg.transports.APIGatewayTransport;

/**
 * The endpoint handler of REST, OData and GraphQL services (bean "pgHttpEndpointHandler"): sends
 * through the gateway's HTTP transport (bean "serverManager").
 */
public class HttpEndpointHandler implements IEndpointHandler {

    private APIGatewayTransport transport;

    @Override
    public boolean send(MessageContext messageContext, BaseEndpoint endpoint) {
        return transport.send(messageContext, endpoint);
    }

    public APIGatewayTransport getTransport() {
        return transport;
    }

    public void setTransport(APIGatewayTransport transport) {
        this.transport = transport;
    }
}
