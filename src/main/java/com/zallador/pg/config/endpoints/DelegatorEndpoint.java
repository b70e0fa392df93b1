package com.zallador.pg.config.endpoints;

import org.apache.synapse.MessageContext;
import org.apache.synapse.core.axis2.Axis2MessageContext;

import com.zallador.pg.config.endpoints.address.BaseEndpoint;
import com.zallador.pg.context.GatewayMessageContext;

/**
 * The endpoint the gateway routes to. A message goes out through the endpoint handler of its
 * service; an Axis2 message (SOAP) also carries the endpoint in its "pg.endPoint" property.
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
        }
        ((GatewayMessageContext) synCtx).getService().getEndPointHandler().send(synCtx, this);
    }
}
