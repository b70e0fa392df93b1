package com.zallador.pg.graphql;

import com.zallador.pg.rest.RestMessageContext;

import java.util.Map;

import org.apache.synapse.config.SynapseConfiguration;
import org.apache.synapse.core.SynapseEnvironment;

/**
 * The message context of a GraphQL call: a REST (HTTP) context whose payload is a GraphQL
 * request.
 */
public class GraphQLMessageContext extends RestMessageContext {

    public static final String INCOMING_TRANSPORT_HEADERS = "incoming.transport.headers";

    public GraphQLMessageContext(SynapseConfiguration configuration, SynapseEnvironment environment) {
        super(configuration, environment);
    }

    /**
     * @return the HTTP headers of the incoming request, or null when none were set on the context
     */
    @SuppressWarnings("unchecked")
    public Map<String, String> getRequestHeaders() {
        Object headers = getProperty(INCOMING_TRANSPORT_HEADERS);
        return headers instanceof Map ? (Map<String, String>) headers : null;
    }
}
