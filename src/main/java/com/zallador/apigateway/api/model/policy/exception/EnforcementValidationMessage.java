/*
 * Gathers the policy enforcement validation errors of one API, identified by id and name, as a
 * list of per-resource errors that callers fill through addErrorOnResource. toString renders the
 * whole object as JSON.
 */
package com.zallador.apigateway.api.model.policy.exception;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import io.swagger.annotations.ApiModel;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * NON_EMPTY also drops empty strings and the empty list; Jackson reads the list through its
 * getter, which creates it on first use, so an untouched message is written without
 * errorOnResource.
 */
@JsonInclude(JsonInclude.Include.NON_EMPTY)
@ApiModel(value = "EnforcementValidationMessage", description = "Policy enforcement validation errors of one API, per resource or operation")
public class EnforcementValidationMessage implements Serializable {
	private String apiId;
	private String apiName;

	private static final long serialVersionUID = 1L;

	private List<ResourcePolicyValidationError> errorOnResource;

	/**
	 * Never null, so errors can be added at once.
	 */
	public List<ResourcePolicyValidationError> getErrorOnResource() {
		if (errorOnResource == null) {
			errorOnResource = new ArrayList<>();
		}
		return errorOnResource;
	}

	public void setErrorOnResource(List<ResourcePolicyValidationError> errorOnResource) {
		this.errorOnResource = errorOnResource;
	}

	public void addErrorOnResource(ResourcePolicyValidationError error) {
		getErrorOnResource().add(error);
	}

	/**
	 * The JSON form, which is what callers report to clients.
	 */
	@Override
	public String toString() {
		try {
			return new ObjectMapper().writeValueAsString(this);
		} catch (JsonProcessingException e) {
			// If Jackson cannot write the object, only the id and name are returned and the
			// resource errors are missing from the text.
			return "{\"apiId\":\"" + apiId + "\",\"apiName\":\"" + apiName + "\"}";
		}
	}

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
}
