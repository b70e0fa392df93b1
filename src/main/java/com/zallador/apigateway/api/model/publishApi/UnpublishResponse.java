/*
 * Result of unpublishing one API: its id, name and version, plus one status entry per service
 * registry named in the request, all held in a plain mutable bean.
 */
package com.zallador.apigateway.api.model.publishApi;

import com.zallador.apigateway.api.model.publishApi.serviceRegistry.ServiceRegistryUnpublishResponse;

import io.swagger.annotations.ApiModelProperty;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class UnpublishResponse implements Serializable {

  @ApiModelProperty("API id of the API published.")
  private String apiId;
  @ApiModelProperty("API name of the API published.")
  private String apiName;
  /**
   * Starts as an empty list, so a new response reports no registries rather than null; the getter
   * returns this same list, so callers may add to it directly.
   */
  @ApiModelProperty("Contains unpublish status of the API for each service registry in the "
      + "request.")
  private List<ServiceRegistryUnpublishResponse> serviceRegistryUnpublishResponses =
      new ArrayList<>();
  @ApiModelProperty("API version of the API published.")
  private String apiVersion;

  public String getApiId() {
    return apiId;
  }

  public void setApiId(String apiId) {
    this.apiId = apiId;
  }

  public List<ServiceRegistryUnpublishResponse> getServiceRegistryUnpublishResponses() {
    return serviceRegistryUnpublishResponses;
  }

  /**
   * Replaces the list outright; passing null makes the getter return null.
   */
  public void setServiceRegistryUnpublishResponses(
      List<ServiceRegistryUnpublishResponse> serviceRegistryUnpublishResponses) {
    this.serviceRegistryUnpublishResponses = serviceRegistryUnpublishResponses;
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
}
