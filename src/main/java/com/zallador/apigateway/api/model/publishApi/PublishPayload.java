/*
 * Request body naming an API and the service registries and integration servers to publish it to.
 * Jackson builds it through the Builder, which turns absent or null lists into empty ones, while
 * the public constructor stores whatever it is given. PublishInfo reads it to build a per-node
 * record.
 */
package com.zallador.apigateway.api.model.publishApi;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;
import com.zallador.apigateway.api.model.GatewayEntity;
import com.zallador.apigateway.api.model.annotation.Id;
import com.zallador.apigateway.api.model.publishApi.integrationServer.IntegrationServerPublishInfo;
import com.zallador.apigateway.api.model.publishApi.serviceRegistry.ServiceRegistryPublishInfo;

import io.swagger.annotations.ApiModelProperty;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

@JsonDeserialize(builder = PublishPayload.Builder.class)
public class PublishPayload implements Serializable, GatewayEntity {

  @Id
  @ApiModelProperty("API id for the API to be published. This field is required. The API will be "
      + "published to the service registry with the value configured in 'Service registry display "
      + "name' field of the API")
  private String apiId;
  @ApiModelProperty("List of service registry publish information for the API. Each element of "
      + "the list contains the publish information of the API for one service " + "registry.")
  private List<ServiceRegistryPublishInfo> serviceRegistryPublishInfo;
  private List<IntegrationServerPublishInfo> integrationServerPublishInfo;

  /**
   * Stores the lists without copying; a null list passed here stays null, unlike through the
   * Builder.
   */
  public PublishPayload(String apiId, List<ServiceRegistryPublishInfo> serviceRegistryPublishInfo,
      List<IntegrationServerPublishInfo> integrationServerPublishInfo) {
    this.apiId = apiId;
    this.serviceRegistryPublishInfo = serviceRegistryPublishInfo;
    this.integrationServerPublishInfo = integrationServerPublishInfo;
  }

  public List<ServiceRegistryPublishInfo> getServiceRegistryPublishInfo() {
    return serviceRegistryPublishInfo;
  }

  public List<IntegrationServerPublishInfo> getIntegrationServerPublishInfo() {
    return integrationServerPublishInfo;
  }

  public String getApiId() {
    return apiId;
  }

  /**
   * Ignored by Jackson, so the entity id is not written as a separate JSON field next to apiId.
   */
  @JsonIgnore
  public String getEntityId() {
    return apiId;
  }

  @JsonPOJOBuilder
  public static class Builder {

    private String apiId;
    private List<ServiceRegistryPublishInfo> serviceRegistryPublishInfo = new ArrayList<>();
    private List<IntegrationServerPublishInfo> integrationServerPublishInfo = new ArrayList<>();

    public Builder withApiId(String apiId) {
      this.apiId = apiId;
      return this;
    }

    public Builder withServiceRegistryPublishInfo(
        List<ServiceRegistryPublishInfo> serviceRegistryPublishInfo) {
      // A null list leaves the builder's empty list in place, so the built payload never holds
      // null here.
      if (serviceRegistryPublishInfo == null) {
        return this;
      }
      // Appends, so calling this twice merges both lists in order.
      this.serviceRegistryPublishInfo.addAll(serviceRegistryPublishInfo);
      return this;
    }

    public Builder withIntegrationServerPublishInfo(
        List<IntegrationServerPublishInfo> integrationServerPublishInfo) {
      if (integrationServerPublishInfo == null) {
        return this;
      }
      // Same null handling and appending as the registry list above.
      this.integrationServerPublishInfo.addAll(integrationServerPublishInfo);
      return this;
    }

    /**
     * Hands over the builder's own lists, so later with calls on this builder also change the
     * built payload.
     */
    public PublishPayload build() {
      return new PublishPayload(this.apiId, this.serviceRegistryPublishInfo,
          this.integrationServerPublishInfo);
    }
  }
}
