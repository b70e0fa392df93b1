package com.zallador.pg.config.endpoints;

import org.apache.synapse.MessageContext;
import org.apache.synapse.core.axis2.Axis2MessageContext;

import com.zallador.pg.config.endpoints.address.BaseEndpoint;
import com.zallador.pg.context.GatewayMessageContext;

/**
 * The endpoint the gateway routes to. An Axis2 message goes out through synapse, with the endpoint
 * handed to the gateway transport in the "pg.endPoint" property of the message; the gateway's other
 * messages (REST, GraphQL, WebSocket) go out through the endpoint handler of their service.
 */
public class DelegatorEndpoint extends BaseEndpoint {

    /**
     * Property under which the endpoint travels with the message to the transport sender.
     */
    public static final String PG_ENDPOINT = "pg.endPoint";

    @Override
    public void send(MessageContext synCtx) {
        synCtx.setProperty(PG_ENDPOINT, this);
        if (synCtx instanceof Axis2MessageContext) {
            ((Axis2MessageContext) synCtx).getAxis2MessageContext().setProperty(PG_ENDPOINT, this);
            super.send(synCtx);
        } else {
            ((GatewayMessageContext) synCtx).getService().getEndPointHandler().send(synCtx, this);
        }
    }
}
