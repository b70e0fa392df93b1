package com.zallador.pg.config.endpoints;

import org.apache.synapse.MessageContext;
import org.apache.synapse.core.axis2.Axis2MessageContext;

import com.zallador.pg.config.endpoints.address.BaseEndpoint;

/**
 * The endpoint the gateway routes to: it hands itself to the gateway transport (which reads it
 * from the "pg.endPoint" property of the message) and lets synapse send the message.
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
        super.send(synCtx);
    }
}
