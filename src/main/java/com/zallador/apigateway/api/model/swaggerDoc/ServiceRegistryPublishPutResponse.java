/*
 * Response model with two alternative publish results, one single and one list, both starting null
 * and exposed only through getters that return the stored references.
 */
package com.zallador.apigateway.api.model.swaggerDoc;

import com.zallador.apigateway.api.model.publishApi.PublishResponse;

import io.swagger.annotations.ApiModelProperty;

import java.util.List;

public class ServiceRegistryPublishPutResponse {

    @ApiModelProperty(value = "This contains the service registry publish status for requests publishing exactly one API to one or more service registries.")
    private PublishResponse publishResponse = null;

    /**
     * The getter returns this list itself, not a copy, so changes made through it affect this
     * object.
     */
    @ApiModelProperty(value = "This contains the service registry publish status for requests publishing more than one API to one or more service registries.")
    private List<PublishResponse> publishResponses = null;

    public PublishResponse getPublishResponse() {
        return publishResponse;
    }

    public List<PublishResponse> getPublishResponses() {
        return publishResponses;
    }

}
