package com.zallador.apigateway.api.model.odata;

import com.fasterxml.jackson.annotation.JsonInclude;
import java.util.Map;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class MethodParameters extends Enablement {
	private Map<String, String> parameters;
	private String returnType;

	private static final long serialVersionUID = 1L;

	/**
	 * An HTTP method of an OData entity type or operation, with the operation's parameters
	 * (name to type) and return type when it has any.
	 */
	/**
	 * Same as isObjectEnabled: a method never disabled counts as enabled.
	 */
	public boolean isEnabled() {
		return isObjectEnabled();
	}

	/**
	 * True when nothing but the method name needs keeping: no parameters, no return type and not
	 * disabled.
	 */
	public boolean hasNoValues() {
		return (parameters == null || parameters.isEmpty()) && returnType == null && isObjectEnabled();
	}

	public Map<String, String> getParameters() {
		return parameters;
	}

	public void setParameters(Map<String, String> parameters) {
		this.parameters = parameters;
	}

	public String getReturnType() {
		return returnType;
	}

	public void setReturnType(String returnType) {
		this.returnType = returnType;
	}
}
