/*
 * Reports the outcome of publishing an API to one service registry: the registry's id and name,
 * the API's publish status, the status of each endpoint, and a success flag with a description and
 * failure reason. It can be built empty or from a ServiceRegistryPublishInfo, copying the id,
 * status and endpoint set from it. The name and outcome fields are set afterwards through setters.
 * Jackson omits null fields from the JSON.
 */
package com.zallador.apigateway.api.model.publishApi.serviceRegistry;

import com.fasterxml.jackson.annotation.JsonInclude;

import io.swagger.annotations.ApiModelProperty;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class ServiceRegistryPublishResponse implements Serializable {

	private static final long serialVersionUID = 1L;

	@ApiModelProperty(value = "Id i.e, UDDI key of the service registry")
	String serviceRegistryId;

	@ApiModelProperty(value = "Name of the service registry")
	String serviceRegistryName;

	@ApiModelProperty(value = "Publish Status of the API for this service registry. Possible values are NEW, PUBLISHED and SUSPENDED. "
			+ "NEW represents the API is not published to the service registry. "
			+ "PUBLISHED represents the API is published to the service registry. "
			+ "SUSPENDED represents the API is published to service registry, but is not currently active (during deactivation of API or shutdown of API Gateway).")
	ServiceRegistryPublishInfo.PublishStatus status = ServiceRegistryPublishInfo.PublishStatus.NEW;


	/**
	 * Because Endpoints compares only by endpoint string, the set holds at most one entry per
	 * endpoint, whatever its status.
	 */
	@ApiModelProperty(value = "List of API endpoints of the API. Each element contains an endpoint and the information about the publish status of that endpoint for the current service registry.")
	Set<Endpoints> gatewayEndpoints = new HashSet<>();

	@ApiModelProperty(value = "Represents whether the publish of API to the service registry is success. Possible values: true/false")
	private boolean success;

	@ApiModelProperty(value = "Represents the status of the publish operation of the API to the service registry eg: Publish successful, Publish failed, etc")
	private String description;

	@ApiModelProperty(value = "Provides the reason for the failure when the publish operation is not successful")
	private String failureReason;

	/**
	 * Assigns info's set itself, not a copy, so later changes to the endpoint set of either object
	 * show in both. serviceRegistryName is not taken from info and stays null.
	 */
	public ServiceRegistryPublishResponse(ServiceRegistryPublishInfo info) {
		this.serviceRegistryId = info.serviceRegistryId;
		this.status = info.status;
		this.gatewayEndpoints = info.gatewayEndpoints;
	}

	public ServiceRegistryPublishResponse() {
	}

	public String getServiceRegistryId() {
		return serviceRegistryId;
	}

	public void setServiceRegistryId(String serviceRegistryUDDIKey) {
		this.serviceRegistryId = serviceRegistryUDDIKey;
	}

	public ServiceRegistryPublishInfo.PublishStatus getStatus() {
		return status;
	}

	public void setStatus(ServiceRegistryPublishInfo.PublishStatus status) {
		this.status = status;
	}

	/**
	 * When the field is null this returns a new empty set that is not stored, so elements added to
	 * it are lost. Otherwise it returns the live set.
	 */
	public Set<Endpoints> getGatewayEndpoints() {

		return (gatewayEndpoints == null) ? new HashSet<>() : gatewayEndpoints;
	}

	public boolean isSuccess() {
		return success;
	}

	public void setSuccess(boolean success) {
		this.success = success;
	}

	public String getFailureReason() {
		return failureReason;
	}

	public void setFailureReason(String failureReason) {
		this.failureReason = failureReason;
	}

	public String getServiceRegistryName() {
		return serviceRegistryName;
	}

	public void setServiceRegistryName(String serviceRegistryName) {
		this.serviceRegistryName = serviceRegistryName;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}
}
