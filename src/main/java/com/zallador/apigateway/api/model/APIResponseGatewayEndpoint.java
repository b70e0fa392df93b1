/*
 * Serializable JSON model describing one gateway endpoint in an API response: its name, display
 * name, address, list of URLs and a category. Jackson leaves out fields that still hold their
 * default values. isCustomEndpoint is kept out of the JSON and derives its answer from the
 * endpoint type alone.
 */
package com.zallador.apigateway.api.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.io.Serializable;
import java.util.List;

@JsonInclude(JsonInclude.Include.NON_DEFAULT)
public class APIResponseGatewayEndpoint implements Serializable {

    private static final long serialVersionUID = 5669019088068771479L;

    private String endpointName;
    private String endpointDisplayName;
    private String endpoint;
    private GatewayEndpointType endpointType;
    private List<String> endpointUrls;

    /**
     * Category of an endpoint; only API_LEVEL and GLOBAL count as custom.
     */
    public enum GatewayEndpointType {
        DEFAULT,
        GLOBAL,
        API_LEVEL,
        MICRO_GATEWAY
    }

    public String getEndpointName() {
        return endpointName;
    }

    public void setEndpointName(String endpointName) {
        this.endpointName = endpointName;
    }

    public String getEndpointDisplayName() {
        return endpointDisplayName;
    }

    public void setEndpointDisplayName(String endpointDisplayName) {
        this.endpointDisplayName = endpointDisplayName;
    }

    public String getEndpoint() {
        return endpoint;
    }

    public void setEndpoint(String endpoint) {
        this.endpoint = endpoint;
    }

    public GatewayEndpointType getEndpointType() {
        return endpointType;
    }

    public void setEndpointType(GatewayEndpointType endpointType) {
        this.endpointType = endpointType;
    }

    public List<String> getEndpointUrls() {
        return endpointUrls;
    }

    public void setEndpointUrls(List<String> endpointUrls) {
        this.endpointUrls = endpointUrls;
    }

    @JsonIgnore
    public boolean isCustomEndpoint() {
        return endpointType == GatewayEndpointType.API_LEVEL || endpointType == GatewayEndpointType.GLOBAL;
    }
}
