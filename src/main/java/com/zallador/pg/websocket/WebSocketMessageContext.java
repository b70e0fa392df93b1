package com.zallador.pg.websocket;

import com.zallador.pg.context.AbstractGatewayMessageContext;

import org.apache.synapse.config.SynapseConfiguration;
import org.apache.synapse.core.SynapseEnvironment;

/**
 * The message context of a WebSocket connection through the gateway; each frame is mediated as
 * its payload.
 */
public class WebSocketMessageContext extends AbstractGatewayMessageContext {

    public WebSocketMessageContext(SynapseConfiguration configuration, SynapseEnvironment environment) {
        super(configuration, environment);
    }
}
