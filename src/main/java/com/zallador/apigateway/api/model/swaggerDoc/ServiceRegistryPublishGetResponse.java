/*
 * Response model wrapping one publish payload; the field starts null, and the class offers only a
 * getter, with no setter or constructor that fills it.
 */
package com.zallador.apigateway.api.model.swaggerDoc;

import com.zallador.apigateway.api.model.publishApi.PublishPayload;

import io.swagger.annotations.ApiModelProperty;

public class ServiceRegistryPublishGetResponse {

    @ApiModelProperty(value = "Contains the service registry publish information for the API.")
    private PublishPayload publishInfo = null;

    public PublishPayload getPublishInfo() {
        return publishInfo;
    }

}
