/*
 * Describes which APIs a global policy applies to: the API types it covers, a list of scope
 * conditions, and the AND or OR connector that joins those conditions. It is read from and written
 * to JSON through Jackson. The ScopeResult is set separately through setResult and is never
 * serialized. Every accessor just stores or returns the reference, with no defaults or checks.
 */
package com.zallador.apigateway.api.model.policy.scope;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.zallador.apigateway.api.model.ServiceType;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.io.Serializable;
import java.util.List;

/**
 * Null fields are omitted on output and unknown JSON properties are skipped on input, so extra
 * keys in a request body do not cause a failure.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)   // ignores if properties does not exist
@ApiModel(value = "Scope", description = "A scope is used to define the filtering criteria for Global policy. Using scope we can specify the APIs or Resources or "
		+ "opertaion on which the policy enforcements needs to be applied.")
public class Scope implements Serializable {

	private static final long serialVersionUID = -6835165210989898833L;

	@ApiModelProperty(value = "This contains the list of API types on which the global policy can be applied. "
			+ "For now only REST and SOAP API types are allowed.", name = "applicableAPITypes", required = true)
	private List<ServiceType> applicableAPITypes;

	/**
	 * Excluded from JSON so the computed outcome never enters or leaves through the API payload;
	 * it only changes through setResult.
	 */
	@JsonIgnore
	private ScopeResult result; // result of the scope applied

	@ApiModelProperty(name = "scopeConditions")
	private List<ScopeCondition> scopeConditions;

	@ApiModelProperty(name = "logicalConnector", required = true, value = "The field is used to perform "
			+ "the logical operation between the scope condition. It will be valid only if we specify scope condition. The default value for this field is AND")
	private LogicalOperator logicalConnector;

	public List<ServiceType> getApplicableAPITypes() {
		return applicableAPITypes;
	}

	public void setApplicableAPITypes(List<ServiceType> applicableAPITypes) {
		this.applicableAPITypes = applicableAPITypes;
	}

	public List<ScopeCondition> getScopeConditions() {
		return scopeConditions;
	}

	public void setScopeConditions(List<ScopeCondition> scopeConditions) {
		this.scopeConditions = scopeConditions;
	}

	public LogicalOperator getLogicalConnector() {
		return logicalConnector;
	}

	public void setLogicalConnector(LogicalOperator logicalConnector) {
		this.logicalConnector = logicalConnector;
	}

	public ScopeResult getResult() {
		return result;
	}

	public void setResult(ScopeResult result) {
		this.result = result;
	}

}
