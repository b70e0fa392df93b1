/*
 * A named parameter of a policy action: a template key with a list of string values, optional
 * nested child parameters for complex values, and extended properties. Nesting makes it a tree,
 * which clone copies recursively so a copy's subtree can be rearranged without changing the
 * original tree's structure.
 */
package com.zallador.apigateway.api.model.policy;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.zallador.apigateway.api.model.ExtendedProperties;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

@JsonInclude(JsonInclude.Include.NON_NULL)
@ApiModel (value="PolicyActionParameter"
	, description="This model represent the values needed for a policy action to execute. " +
	"This can be either primitive type or complex structure that in turn refer to another " +
	"PolicyActionParameter"
)
public class PolicyActionParameter implements Serializable, Cloneable{

	private static final long serialVersionUID = -6134356851888357779L;

	//Ex: emailRecipients
	@ApiModelProperty(value="parameter template key.", required=true)
	private String templateKey;

	//Ex: the recipient e-mail addresses
	@ApiModelProperty(value="array of values for this parameter template key")
	private List<String> values;
	
	@ApiModelProperty(value="If this policy action parameter is complex type then array of policy action parameter " +
					"will be the value for this parameter template key")
	private List<PolicyActionParameter> parameters;

	private List<ExtendedProperties> extendedProperties;
	
	
	public PolicyActionParameter(){
		super();
	}
	
	// Stores the given list itself, not a copy, and leaves nested parameters null.
	public PolicyActionParameter(String templateKey, List<String> values) {
		super();

		this.templateKey = templateKey;
		this.values = values;
	}
	
	public PolicyActionParameter(String templateKey, List<String> values
					, List<PolicyActionParameter> parameters) {
		super();

		this.templateKey = templateKey;
		this.values = values;
		this.parameters = parameters;
	}

	public String getTemplateKey() {
		return templateKey;
	}
	public void setTemplateKey(String templateKey) { this.templateKey = templateKey; }
	
	public List<String> getValues() { return values; }
	public void setValues(List<String> values) { this.values = values; }

	public List<PolicyActionParameter> getParameters() {
		return parameters;
	}
	public void setParameters(List<PolicyActionParameter> parameters) {
		this.parameters = parameters;
	}
	
	// Always null; with NON_NULL inclusion Jackson leaves the "type" property out when
	// serializing.
	public String getType() { return null; }

	@Override
	public PolicyActionParameter clone() throws CloneNotSupportedException {
		PolicyActionParameter clone = (PolicyActionParameter)super.clone();
		if (clone.getParameters() == null) { return clone; }
		List<PolicyActionParameter> cloneParams = new ArrayList<>();
		for (PolicyActionParameter param: clone.getParameters()) {
			cloneParams.add(param.clone());
		}
		clone.setParameters(cloneParams);
		return clone;
	}


	public List<ExtendedProperties> getExtendedProperties() {
		return extendedProperties;
	}

	public void setExtendedProperties(List<ExtendedProperties> extendedProperties) {
		this.extendedProperties = extendedProperties;
	}

	@Override
	public String toString() {
    // Example: key emailRecipients with values [a, b] gives "emailRecipients, values: [a, b]";
    // nested parameters and extended properties are not shown.
    return templateKey + ", values: " + values;
  }

}
