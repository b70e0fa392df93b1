/*
 * Maps server variable names to ServerVariable values and keeps them in insertion order. A
 * separate extensions map sits beside the entries. It can be built from the OpenAPI 3 library's
 * ServerVariables by converting each entry.
 */
package com.zallador.apigateway.api.model.rest.openapi;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.LinkedHashMap;
import java.util.Map;

@JsonInclude(value = JsonInclude.Include.NON_NULL)
public class ServerVariables extends LinkedHashMap<String, ServerVariable> {

	public ServerVariables() {
	}

	private Map<String, Object> extensions = null;

	public Map<String, Object> getExtensions() {
		return extensions;
	}

	public void setExtensions(Map<String, Object> extensions) {
		this.extensions = extensions;
	}

	public ServerVariables extensions(Map<String, Object> extensions) {
		this.extensions = extensions;
		return this;
	}

	/**
	 * Returns this so calls can be chained. A name that is already present has its variable
	 * replaced.
	 */
	public ServerVariables addServerVariable(String name, ServerVariable variable) {
		this.put(name, variable);
		return this;
	}

	/**
	 * A null source leaves the map empty and the extensions null.
	 */
	public ServerVariables(io.swagger.v3.oas.models.servers.ServerVariables variables) {
		if (variables == null)
			return;
		variables.entrySet().forEach(e -> addServerVariable(e.getKey(), new ServerVariable(e.getValue())));
		// The source's extensions map is assigned directly, so both objects refer to the same map.
		this.extensions = variables.getExtensions();
	}

}
