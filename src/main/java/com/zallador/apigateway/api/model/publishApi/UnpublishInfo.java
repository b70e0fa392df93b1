/*
 * Request body for unpublishing one API from a list of service registries, given by apiId and
 * registry ids. The fields are documented as required, but this mutable bean checks nothing and
 * leaves them null until set.
 */
package com.zallador.apigateway.api.model.publishApi;

import io.swagger.annotations.ApiModelProperty;

import java.io.Serializable;
import java.util.List;

public class UnpublishInfo implements Serializable {

  @ApiModelProperty("API id for the API to be unpublished. This field is required.")
  private String apiId;
  @ApiModelProperty("List of ids of the service registries from which the API has to be "
      + "unpublished. This field is required.")
  private List<String> serviceRegistryIds;

  public List<String> getServiceRegistryIds() {
    return serviceRegistryIds;
  }

  public String getApiId() {
    return apiId;
  }

  public void setServiceRegistryIds(List<String> serviceRegistryIds) {
    this.serviceRegistryIds = serviceRegistryIds;
  }

  public void setApiId(String apiId) {
    this.apiId = apiId;
  }
}
