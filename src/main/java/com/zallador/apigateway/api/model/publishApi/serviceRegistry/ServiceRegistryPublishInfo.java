/*
 * Holds the publish state of one API in one service registry: the registry id, a name, a status
 * that starts at NEW, and a set of gateway endpoints. The copy constructor builds a copy by
 * passing each endpoint through the Endpoints copy constructor and collecting the results in a new
 * set.
 */
package com.zallador.apigateway.api.model.publishApi.serviceRegistry;

import io.swagger.annotations.ApiModelProperty;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

/** This model keeps publish info of an API for a service registry. */
public class ServiceRegistryPublishInfo implements Serializable {

  @ApiModelProperty(name = "serviceRegistryId", value = "Uddi Key of the Service Registry")
  String serviceRegistryId;

  /**
   * New instances start as NEW, and the copy constructor carries over the source's status instead.
   */
  PublishStatus status = PublishStatus.NEW;

  String name;

  @ApiModelProperty(name = "gatewayEndpointsList", value = "List of API endpoints.")
  Set<Endpoints> gatewayEndpoints;

  public ServiceRegistryPublishInfo() {
    gatewayEndpoints = new HashSet<>();
  }

  public ServiceRegistryPublishInfo(ServiceRegistryPublishInfo serviceRegistryPublishInfo) {
    this.serviceRegistryId = serviceRegistryPublishInfo.serviceRegistryId;
    this.status = serviceRegistryPublishInfo.status;
    this.name = serviceRegistryPublishInfo.name;
    // A new set rather than the source's reference, so adding or removing endpoints on the copy
    // does not change the source's set.
    gatewayEndpoints = new HashSet<>();
    for (Endpoints gatewayEndpoint : serviceRegistryPublishInfo.gatewayEndpoints) {
      Endpoints cloned = new Endpoints(gatewayEndpoint);
      gatewayEndpoints.add(cloned);
    }
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public String getServiceRegistryId() {
    return serviceRegistryId;
  }

  public void setServiceRegistryId(String serviceRegistryId) {
    this.serviceRegistryId = serviceRegistryId;
  }

  public PublishStatus getStatus() {
    return status;
  }

  public void setStatus(PublishStatus status) {
    this.status = status;
  }

  public Set<Endpoints> getGatewayEndpoints() {
    // When the field is null this returns a fresh empty set, so endpoints added to the returned
    // set are not stored in this object.
    if (gatewayEndpoints == null) {
      return new HashSet<Endpoints>();
    }
    return gatewayEndpoints;
  }

  /** This is list of supported publish status for the API. */
  public enum PublishStatus implements Serializable {
    NEW,
    PUBLISHED,
    SUSPENDED
  }
}
