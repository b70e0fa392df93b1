/*
 * Reports one policy enforcement validation failure for a resource or operation, and for REST
 * services also an HTTP method. It holds the error, its message, the policy being checked and a
 * map of the policies it conflicts with. Conflicts are collected through addConflictingPolicies
 * into a map that is created on first access, and Jackson leaves null or empty properties out of
 * the JSON.
 */
package com.zallador.apigateway.api.model.policy.exception;

import com.fasterxml.jackson.annotation.JsonInclude;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * NON_EMPTY drops null fields as well as empty strings and empty maps, so a conflictingPolicies
 * map that the getter created but nothing filled does not appear in the output.
 */
@JsonInclude(JsonInclude.Include.NON_EMPTY)
@ApiModel(value = "ResourcePolicyValidationError", description = "This model contains the resource level details"
		+ " for policy enforcement validation errors. For each resource or operation it will have"
		+ " the details of the list of conflicting policies and the policy enforcements")
public class ResourcePolicyValidationError implements Serializable {

	private static final long serialVersionUID = -207934459557278559L;

	@ApiModelProperty(name = "conflictingPolicies", value = "Map of conflicting policy ids and its respective details")
	private Map<String, PolicyDetails> conflictingPolicies;

	@ApiModelProperty(name = "error")
	private EnforcementValidationError error;

	@ApiModelProperty(name = "errorMessage", value = "Policy enforcement validation error message")
	private String errorMessage;

	@ApiModelProperty(name = "method", value = "Applicable for REST Services only. This will "
			+ "contain the HTTP method of the resource which is having policy enforcement validation error")
	private String method;

	@ApiModelProperty(name = "policyDetails", value = "This property contains the "
			+ "property details of the policy, which is having the conflicts against property conflictingPolicies")
	private PolicyDetails policyDetails;

	@ApiModelProperty(name = "resource", value = "Resource/Operation name which is having the policy enforcement validation error")
	private String resource;

	/**
	 * Keys each entry by its policy id, so adding two details with the same id keeps only the
	 * later one. A null argument fails with NullPointerException when getPolicyId is called.
	 */
	public void addConflictingPolicies(PolicyDetails policy) {
		this.getConflictingPolicies().put(policy.getPolicyId(), policy);
	}

	/**
	 * Creates an empty HashMap on first access, even after setConflictingPolicies(null), so this
	 * getter never returns null and callers may put entries into the result directly.
	 */
	public Map<String, PolicyDetails> getConflictingPolicies() {
		if (this.conflictingPolicies == null) {
			this.setConflictingPolicies(new HashMap<>());
		}
		return this.conflictingPolicies;
	}

	public EnforcementValidationError getError() {
		return error;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public String getMethod() {
		return method;
	}

	public PolicyDetails getPolicyDetails() {
		return policyDetails;
	}

	public String getResource() {
		return resource;
	}

	public void setConflictingPolicies(Map<String, PolicyDetails> conflictingPolicyDetails) {
		this.conflictingPolicies = conflictingPolicyDetails;
	}

	public void setError(EnforcementValidationError error) {
		this.error = error;
	}

	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}

	public void setMethod(String method) {
		this.method = method;
	}

	public void setPolicyDetails(PolicyDetails policyDetails) {
		this.policyDetails = policyDetails;
	}

	public void setResource(String resource) {
		this.resource = resource;
	}

}
