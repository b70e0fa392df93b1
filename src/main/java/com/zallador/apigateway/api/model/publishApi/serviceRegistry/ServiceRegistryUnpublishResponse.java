/*
 * Reports the outcome of removing an API from one service registry: the registry's id and name, a
 * success flag, a description and a failure reason, all set through plain accessors with no other
 * logic. Jackson leaves out any null string field. The success flag, being a primitive, is always
 * written and is false unless setSuccess(true) is called.
 */
package com.zallador.apigateway.api.model.publishApi.serviceRegistry;

import com.fasterxml.jackson.annotation.JsonInclude;

import io.swagger.annotations.ApiModelProperty;

import java.io.Serializable;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class ServiceRegistryUnpublishResponse implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Set independently of the name; no constructor fills either field, so both start null and are
	 * omitted from JSON until set.
	 */
	@ApiModelProperty(value = "Id i.e, UDDI key of the service registry")
	private String serviceRegistryId;

	@ApiModelProperty(value = "Name of the service registry")
	private String serviceRegistryName;

	@ApiModelProperty(value = "Represents whether the unpublish operation of API from the service registry is success. Possible values: true/false")
	private boolean success;

	@ApiModelProperty(value = "Represents the status of the unpublish operation of the API from the service registry eg: Unpublish successful, Unpublish failed, etc")
	private String description;

	@ApiModelProperty(value = "Provides the reason for the failure when the unpublish operation is not successful")
	private String failureReason;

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

	public String getServiceRegistryId() {
		return serviceRegistryId;
	}

	public void setServiceRegistryId(String serviceRegistryId) {
		this.serviceRegistryId = serviceRegistryId;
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
