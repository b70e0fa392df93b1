/*
 * Reports the outcome of publishing an API to one integration server, pairing the server's id and
 * name with a success flag, a description and a failure reason. It can be built empty or from an
 * IntegrationServerPublishInfo, whose package-private id and name fields it reads directly. All
 * other values are filled in afterwards through setters.
 */
package com.zallador.apigateway.api.model.publishApi.integrationServer;

import com.zallador.apigateway.api.model.publishApi.serviceRegistry.ServiceRegistryPublishInfo;

import io.swagger.annotations.ApiModelProperty;

import java.io.Serializable;

public class IntegrationServerPublishResponse implements Serializable {

	private static final long serialVersionUID = 1L;

	@ApiModelProperty(value = "Id i.e, UDDI key of the service registry")
	String integrationServerId;

	String integrationServerName;

	public ServiceRegistryPublishInfo.PublishStatus getStatus() {
		return status;
	}

	public void setStatus(ServiceRegistryPublishInfo.PublishStatus status) {
		this.status = status;
	}

	/**
	 * Starts at NEW. The info-based constructor does not copy the request's status, so this stays
	 * NEW until setStatus is called.
	 */
	ServiceRegistryPublishInfo.PublishStatus status = ServiceRegistryPublishInfo.PublishStatus.NEW;

	/**
	 * A primitive, so it is false until setSuccess(true) is called; a response that is built and
	 * never updated reports failure.
	 */
	@ApiModelProperty(value = "Represents whether the publish of API to the service registry is success. Possible values: true/false")
	private boolean success;

	@ApiModelProperty(value = "Represents the status of the publish operation of the API to the service registry eg: Publish successful, Publish failed, etc")
	private String description;

	@ApiModelProperty(value = "Provides the reason for the failure when the publish operation is not successful")
	private String failureReason;

	/**
	 * Reads info's fields directly, so a null info throws NullPointerException. Only the id and
	 * name are taken; the status and outcome fields keep their defaults.
	 */
	public IntegrationServerPublishResponse(IntegrationServerPublishInfo info) {
		this.integrationServerId = info.integrationServerId;
		this.integrationServerName = info.integrationServerName;
	}

	public IntegrationServerPublishResponse() {
	}
	public String getIntegrationServerId() {
		return integrationServerId;
	}

	public void setIntegrationServerId(String integrationServerId) {
		this.integrationServerId = integrationServerId;
	}

	public String getIntegrationServerName() {
		return integrationServerName;
	}

	public void setIntegrationServerName(String integrationServerName) {
		this.integrationServerName = integrationServerName;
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

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}
}
