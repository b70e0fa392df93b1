/*
 * Response bean pairing a portal destination configuration name with its communities data,
 * documented for Swagger under the model name PortalGatewayCommunitiesData. Both fields are plain
 * properties with no checks, so either can be null.
 */
package com.zallador.apigateway.model.swaggerDoc;

import com.zallador.apigateway.model.PortalGatewayData;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

/**
 * Bean class for providing portal communities data
 *
 */
@ApiModel(value = "PortalGatewayCommunitiesData", description = "This defines the API Portal provider and communities information." )
public class PortalGatewayCommunitiesResponse {
    @ApiModelProperty(name = "provider", value = "The API Portal destination configuration name")
    private String provider;

    /**
     * Documented as a list, yet typed as a single PortalGatewayData value.
     */
    @ApiModelProperty(name = "communities", value = "List of API Portal communities.")
    private PortalGatewayData communities;

    public String getProvider() {
        return provider;
    }

    public void setProvider(String provider) {
        this.provider = provider;
    }

    public PortalGatewayData getCommunities() {
        return communities;
    }

    public void setCommunities(PortalGatewayData communities) {
        this.communities = communities;
    }

}
