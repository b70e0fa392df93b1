/*
 * Holds one scope condition test: an attribute name, a comparison operator and a string value to
 * compare against. It is serialized through Jackson with null fields left out. The class has only
 * plain getters and setters and applies no checks, so the required markers on its fields only
 * document the generated API model.
 */
package com.zallador.apigateway.api.model.policy.scope;

import com.fasterxml.jackson.annotation.JsonInclude;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.io.Serializable;

/**
 * Because of NON_NULL, an attribute whose value was never set is written without a value key
 * rather than with null.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@ApiModel(value = "Attribute", description = "An Attribute contains the field of the an API or resource or operation and the value to be "
		+ "processed on the fields based on the operation specified. If attribute specifies any Http Method then "
		+ "operation wont have any significance.")
public class Attribute implements Serializable{
	
	private static final long serialVersionUID = -1297135158265303529L;

	@ApiModelProperty(name = "attributeName", value = "The field name on which needs to be satisfied by the APIs.", required = true)
	private AttributeNames attributeName;
	
	@ApiModelProperty(name = "operation", value = "Operation that needs to performed on the field specified.", required = true)
	private Operator operation;
	
	@ApiModelProperty(name = "value", value = "Value the needs to processed on the field and operation specified.", required = true)
	private String value;

	
	public AttributeNames getAttributeName() {
		return attributeName;
	}
	
	public Operator getOperation() {
		return operation;
	}
	public String getValue() {
		return value;
	}
	public void setAttributeName(AttributeNames attributeName) {
		this.attributeName = attributeName;
	}
	public void setOperation(Operator operation) {
		this.operation = operation;
	}
	public void setValue(String value) {
		this.value = value;
	}

}
