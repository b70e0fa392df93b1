/*
 * Holds one gateway endpoint of an API together with its publish status for a service registry and
 * the registry-specific payload sent for it. Identity rests on the endpoint string alone: equals
 * and hashCode ignore status and payload, so a HashSet holds any one endpoint only once, whatever
 * its status. The copy constructor builds its own payload object instead of reusing the source's.
 */
package com.zallador.apigateway.api.model.publishApi.serviceRegistry;

import com.fasterxml.jackson.annotation.JsonInclude;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.io.Serializable;

@ApiModel(value = "Endpoints", description = "This defines the service registry publish information for API Gateway's API endpoints")
@JsonInclude(JsonInclude.Include.NON_NULL)
public class Endpoints implements Serializable {

	private static final long serialVersionUID = 1L;

	@ApiModelProperty(name="gatewayEndpoint", value="API's access endpoint exposed in API Gateway.")
	private String gatewayEndpoint;

	@ApiModelProperty(name = "status", value = "Status of the API endpoint. Shows whether this endpoint is published to the service registry."
			+ "Possible values are NEW, PUBLISHED and SUSPENDED. "
			+ "NEW represents the endpoint is not published to the service registry. "
			+ "PUBLISHED represents the endpoint is published to the service registry. "
			+ "SUSPENDED represents the endpoint is published to service registry, but is not currently active (for example: during deactivation of API or shutdown of API Gateway or disabling ports).")
	private ServiceRegistryPublishInfo.PublishStatus status = ServiceRegistryPublishInfo.PublishStatus.NEW;

	/**
	 * Hidden from the generated Swagger model only; the getter and setter still expose it.
	 */
	@ApiModelProperty(hidden = true)
	private ServiceRegistryPublishPayload serviceRegistryPublishPayload;

	public Endpoints() {

	}
	
	/**
	 * The string and enum values are shared with the source, while a non-null payload is rebuilt
	 * through its copy constructor and a null payload stays null. A null argument throws.
	 */
	public Endpoints(Endpoints endpoint) {
		this.gatewayEndpoint = endpoint.gatewayEndpoint;
		this.status = endpoint.status;
		if (endpoint.serviceRegistryPublishPayload != null) {
			this.serviceRegistryPublishPayload = new ServiceRegistryPublishPayload(endpoint.serviceRegistryPublishPayload);
		}
	}

	public String getGatewayEndpoint() {
		return gatewayEndpoint;
	}

	public void setGatewayEndpoint(String gatewayEndpoint) {
		this.gatewayEndpoint = gatewayEndpoint;
	}

	public ServiceRegistryPublishInfo.PublishStatus getStatus() {
		return status;
	}

	public void setStatus(ServiceRegistryPublishInfo.PublishStatus status) {
		this.status = status;
	}

	/**
	 * This method and hashCode call methods on gatewayEndpoint without a null check, so they need
	 * it set. Two endpoints with the same string but different status count as equal.
	 */
	@Override
	public boolean equals(Object obj) {
		if (obj == null) {
			return false;
		}
		if (obj.getClass() != getClass()) {
			return false;
		}
		Endpoints other = (Endpoints) obj;
		return this.getGatewayEndpoint().equals(other.getGatewayEndpoint());
	}

	@Override
	public int hashCode() {
		return this.getGatewayEndpoint().hashCode();
	}

	public ServiceRegistryPublishPayload getServiceRegistryPublishPayload() {
		return serviceRegistryPublishPayload;
	}

	public void setServiceRegistryPublishPayload(
			ServiceRegistryPublishPayload serviceRegistryPublishPayload) {
		this.serviceRegistryPublishPayload = serviceRegistryPublishPayload;
	}
}
