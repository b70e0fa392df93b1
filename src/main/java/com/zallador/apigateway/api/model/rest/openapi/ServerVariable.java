/*
 * Describes one substitution variable of a server URL: its allowed values, its default and a
 * description. It can also be built from the OpenAPI 3 library object.
 */
package com.zallador.apigateway.api.model.rest.openapi;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.zallador.apigateway.api.model.rest.VendorExtensions;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class ServerVariable extends VendorExtensions implements Serializable {
	/**
	 * The fields have underscore prefixes because enum and default are Java keywords, but the
	 * accessors drop them as getEnum and getDefault.
	 */
	private List<String> _enum;
	private String _default;
	private String description;

	private static final long serialVersionUID = 1L;

	public ServerVariable() {
	}

	public ServerVariable(io.swagger.v3.oas.models.servers.ServerVariable variable) {
		if (variable != null) {
			// The allowed values are copied into a new list, so later changes to the source list
			// do not reach this object. A null list stays null.
			this._enum = variable.getEnum() == null ? null : new ArrayList<>(variable.getEnum());
			this._default = variable.getDefault();
			this.description = variable.getDescription();
			setVendorExtensions(variable.getExtensions());
		}
	}

	public List<String> getEnum() {
		return _enum;
	}

	public void setEnum(List<String> _enum) {
		this._enum = _enum;
	}

	/**
	 * The fluent setters keep the underscore names, because enum and default cannot be used as
	 * method names.
	 */
	public ServerVariable _enum(List<String> _enum) {
		this._enum = _enum;
		return this;
	}

	public String getDefault() {
		return _default;
	}

	public void setDefault(String _default) {
		this._default = _default;
	}

	public ServerVariable _default(String _default) {
		this._default = _default;
		return this;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public ServerVariable description(String description) {
		this.description = description;
		return this;
	}
}
