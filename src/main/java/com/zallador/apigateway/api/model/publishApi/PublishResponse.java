/*
 * Reports the outcome of publishing one API, identified by id, name and version, to service
 * registries and to Integration Servers, as two lists of per-target responses. Both lists start
 * empty, and their setters turn null into a fresh empty list, so callers can add to them without
 * null checks.
 */
package com.zallador.apigateway.api.model.publishApi;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.zallador.apigateway.api.model.publishApi.integrationServer.IntegrationServerPublishResponse;
import com.zallador.apigateway.api.model.publishApi.serviceRegistry.ServiceRegistryPublishResponse;
import io.swagger.annotations.ApiModelProperty;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A null id, name or version is omitted; the lists are never null, so they are always written, as
 * [] when nothing was published.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class PublishResponse implements Serializable {
    private static final long serialVersionUID = 1L;

    @ApiModelProperty(value = "Id of the API")
    private String apiId;

    @ApiModelProperty(value = "Name of the API")
    private String apiName;

    @ApiModelProperty(value = "Version of the API")
    private String apiVersion;

    @ApiModelProperty(value = "Outcome of publishing the API to each service registry")
    private List<ServiceRegistryPublishResponse> serviceRegistryPublishResponses = new ArrayList<>();

    @ApiModelProperty(value = "Outcome of publishing the API to each Integration Server")
    private List<IntegrationServerPublishResponse> integrationServerPublishResponses = new ArrayList<>();

    public String getApiId() {
        return apiId;
    }

    public void setApiId(String apiId) {
        this.apiId = apiId;
    }

    public String getApiName() {
        return apiName;
    }

    public void setApiName(String apiName) {
        this.apiName = apiName;
    }

    public String getApiVersion() {
        return apiVersion;
    }

    public void setApiVersion(String apiVersion) {
        this.apiVersion = apiVersion;
    }

    /**
     * The live list (never null), so callers add their results to it.
     */
    public List<ServiceRegistryPublishResponse> getServiceRegistryPublishResponses() {
        return serviceRegistryPublishResponses;
    }

    public void setServiceRegistryPublishResponses(List<ServiceRegistryPublishResponse> responses) {
        // A list passed in is kept as given, not copied, so later changes made by the caller show
        // up here and the other way round.
        this.serviceRegistryPublishResponses = responses == null ? new ArrayList<>() : responses;
    }

    /**
     * The live list (never null), so callers add their results to it.
     */
    public List<IntegrationServerPublishResponse> getIntegrationServerPublishResponses() {
        return integrationServerPublishResponses;
    }

    public void setIntegrationServerPublishResponses(List<IntegrationServerPublishResponse> responses) {
        // As for service registries: null becomes an empty list, and any other list is kept by
        // reference.
        this.integrationServerPublishResponses = responses == null ? new ArrayList<>() : responses;
    }
}
