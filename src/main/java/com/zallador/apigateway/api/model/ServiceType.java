/*
 * Lists the API kinds the gateway serves, each paired with a display name. fromString maps a name
 * back to its constant, and getURL appends the kind's path segment to an endpoint.
 */
package com.zallador.apigateway.api.model;

import io.swagger.annotations.ApiModel;

/**
 * Defines service types available in API Gateway
 *
 */
@ApiModel(value = "ServiceType", description = "List of API types available in API Gateway")
public enum ServiceType {
    SOAP("SOAP"),
    REST("REST"),
    ODATA("OData"),
    WEBSOCKET("WebSocket"),
    GRAPHQL("GraphQL");

    private final String displayName;

    ServiceType(String displayName) {
        this.displayName = displayName;
    }

    public String getDisplayName() {
        return displayName;
    }

    /**
     * Matching ignores case, so "odata" gives ODATA. Returns null when nothing matches, including
     * for a null argument.
     */
    public static ServiceType fromString(String displayName) {
        for (ServiceType type : ServiceType.values()) {
            if (type.displayName.equalsIgnoreCase(displayName))
                return type;
        }
        return null;
    }

    public String getURL(String endpoint) {
        String returnURL = endpoint;
        // The slash is added only when missing, so "host" and "host/" both give "host/gateway" for
        // REST.
        if (!returnURL.endsWith("/"))
            returnURL += "/";
        // REST and ODATA share the "gateway" segment, so both give the same URL for one endpoint.
        if (this == REST)
            returnURL += "gateway";
        else if (this == SOAP)
            returnURL += "ws";
        else if (this == WEBSOCKET)
            returnURL += "websocket";
        else if (this == ODATA)
            returnURL += "gateway";
        else if (this == GRAPHQL)
            returnURL += "gql";
        return returnURL;
    }
}
