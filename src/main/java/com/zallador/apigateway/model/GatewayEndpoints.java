/*
 * Models one API endpoint URL exposed by the gateway, together with its publication state. It is
 * Serializable so it can travel inside PortalGatewayData. Identity rests on the endpoint string
 * alone, which is what lets sets of these drop repeated URLs.
 */
package com.zallador.apigateway.model;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.io.Serializable;

@ApiModel(value = "GatewayEndpoints",
        description = "This defines the API Gateway's API endpoint.")
public class GatewayEndpoints implements Serializable {

    public enum EndpointStatus implements Serializable {
        NEW, PUBLISHED, OBSELETE
    }

    @ApiModelProperty(name = "gatewayEndpoint", value = "API's access endpoint exposed in API Gateway.")
    private String gatewayEndpoint;

    /**
     * New instances start as NEW until setStatus moves them on.
     */
    @ApiModelProperty(name = "status", value = "Status of the API endpoint.")
    private EndpointStatus status = EndpointStatus.NEW;

    public String getGatewayEndpoint() {
        return gatewayEndpoint;
    }

    public void setGatewayEndpoint(String gatewayEndpoint) {
        this.gatewayEndpoint = gatewayEndpoint;
    }

    public EndpointStatus getStatus() {
        return status;
    }

    public void setStatus(EndpointStatus status) {
        this.status = status;
    }

    /**
     * Status plays no part, so two entries with the same endpoint but NEW and PUBLISHED are equal,
     * and a HashSet keeps only the first one added.
     */
    public boolean equals(Object obj) {
        if(obj == null) {
            return false;
        } else if(!(obj instanceof GatewayEndpoints)) {
            return false;
        } else {
            GatewayEndpoints other = (GatewayEndpoints)obj;
            return this.getGatewayEndpoint().equals(other.getGatewayEndpoint());
        }
    }
    public int hashCode() {
        return getGatewayEndpoint().hashCode();
    }
}
