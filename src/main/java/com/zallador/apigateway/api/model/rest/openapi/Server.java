/*
 * Describes one server URL with an optional description and variables, and can be built from the
 * OpenAPI 3 library's server object.
 */
package com.zallador.apigateway.api.model.rest.openapi;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.zallador.apigateway.api.model.rest.VendorExtensions;
import java.io.Serializable;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class Server extends VendorExtensions implements Serializable {
	private String url;
	private String description;
	private ServerVariables variables;

	private static final long serialVersionUID = 1L;

	public Server() {
	}

	public Server(io.swagger.v3.oas.models.servers.Server server) {
		if (server != null) {
			this.url = server.getUrl();
			this.description = server.getDescription();
			// The ServerVariables constructor is called only when the source has variables, so it
			// never receives null, and a missing map leaves variables null.
			this.variables = server.getVariables() == null ? null : new ServerVariables(server.getVariables());
			// A null argument skips this whole block, which leaves url, description, variables and
			// extensions unset.
			setVendorExtensions(server.getExtensions());
		}
	}

	/**
	 * Provides a setter named extensions that stores into the same place as setVendorExtensions,
	 * so input using either name lands in one field.
	 */
	public void setExtensions(java.util.Map<String, Object> extensions) {
		setVendorExtensions(extensions);
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public Server url(String url) {
		this.url = url;
		return this;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public Server description(String description) {
		this.description = description;
		return this;
	}

	public ServerVariables getVariables() {
		return variables;
	}

	public void setVariables(ServerVariables variables) {
		this.variables = variables;
	}

	public Server variables(ServerVariables variables) {
		this.variables = variables;
		return this;
	}
}
