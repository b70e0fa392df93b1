/*
 * Holds the gateway endpoint sets and portal communities used when publishing one API to the
 * portal. The getters never return null: a null field yields a new empty set. NON_EMPTY leaves
 * empty sets out of the JSON.
 */
package com.zallador.apigateway.model;

import com.fasterxml.jackson.annotation.JsonInclude;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;
import java.util.TreeSet;

@JsonInclude(JsonInclude.Include.NON_EMPTY)
@ApiModel(value = "PortalGatewayData",
        description = "This defines the API Portal Gateway data in the API Gateway.")
public class PortalGatewayData implements Serializable {

    @ApiModelProperty(name = "gatewayEndpointsList", value = "List of API endpoints which are exposed by API Gateway.")
    Set<GatewayEndpoints> gatewayEndpoints = new HashSet<GatewayEndpoints>();

    /**
     * A TreeSet orders communities by name ignoring case, so it judges duplicates by name, not by
     * id.
     */
    @ApiModelProperty(name = "portalCommunities", value = "List of API Portal communities to which APIs should be published.")
    Set<PortalCommunities> portalCommunities = new TreeSet<PortalCommunities>();

    /**
     * Hidden from the Swagger model, but Jackson still writes it through its public getter when it
     * is not empty.
     */
    @ApiModelProperty(hidden = true)
    Set<GatewayEndpoints> microgatewayEndpoints = new HashSet<GatewayEndpoints>();

    /**
     * When the field is null, the returned set is new and not stored, so anything added to it is
     * lost; call the setter to store a set.
     */
    public Set<GatewayEndpoints> getMicrogatewayEndpointsList() {
        return microgatewayEndpoints == null ? new HashSet<GatewayEndpoints>() : microgatewayEndpoints;
    }

    public void setMicrogatewayEndpointsList(Set<GatewayEndpoints> microgatewayEndpoints) {
        this.microgatewayEndpoints = microgatewayEndpoints;
    }

    public Set<GatewayEndpoints> getGatewayEndpointsList() {
        return gatewayEndpoints == null ? new HashSet<GatewayEndpoints>() : gatewayEndpoints;
    }

    public void setGatewayEndpointsList(Set<GatewayEndpoints> gatewayEndpointsList) {
        this.gatewayEndpoints = gatewayEndpointsList;
    }

    public Set<PortalCommunities> getPortalCommunities() {
        return portalCommunities == null ? new TreeSet<PortalCommunities>() : portalCommunities;
    }

    public void setPortalCommunities(Set<PortalCommunities> portalCommunities) {
        this.portalCommunities = portalCommunities;
    }
}
