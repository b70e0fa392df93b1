/*
 * Mirrors the publish response model for unpublishing: one single result and one list of results,
 * both null until filled from outside this class and read back through getters only.
 */
package com.zallador.apigateway.api.model.swaggerDoc;

import com.zallador.apigateway.api.model.publishApi.UnpublishResponse;

import io.swagger.annotations.ApiModelProperty;

import java.util.List;

public class ServiceRegistryUnpublishPutResponse {

    @ApiModelProperty(value = "This contains the service registry unpublish status for requests unpublishing exactly one API from one or more service registries.")
    private UnpublishResponse unpublishResponse = null;

    /**
     * Returned by reference from its getter, so callers share the same list and can modify it.
     */
    @ApiModelProperty(value = "This contains the service registry unpublish status for requests unpublishing more than one API from one or more service registries.")
    private List<UnpublishResponse> unpublishResponses = null;

    public UnpublishResponse getUnpublishResponse() {
        return unpublishResponse;
    }

    public List<UnpublishResponse> getUnpublishResponses() {
        return unpublishResponses;
    }
}
