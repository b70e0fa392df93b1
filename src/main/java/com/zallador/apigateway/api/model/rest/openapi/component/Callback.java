/*
 * Describes an OpenAPI callback: a $ref, or a map from names to Path items, plus vendor
 * extensions. addPath creates the map on first use, and each setter stores its argument directly.
 */
package com.zallador.apigateway.api.model.rest.openapi.component;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.zallador.apigateway.api.model.rest.Path;

import io.swagger.annotations.ApiModelProperty;

import java.util.HashMap;
import java.util.Map;

@JsonInclude(value = JsonInclude.Include.NON_NULL)
public class Callback {

	private Map<String, Object> vendorExtensions = null;
	private String $ref = null;
	@ApiModelProperty(value = "A Path Item Object used to define a callback request and expected responses")
	private Map<String, Path> callbacksMap = null;

	public String get$ref() {
		return $ref;
	}

	public void set$ref(String $ref) {
		this.$ref = $ref;
	}

	public Map<String, Path> getCallbacksMap() {
		return callbacksMap;
	}

	public void setCallbacksMap(Map<String, Path> callbacksMap) {
		this.callbacksMap = callbacksMap;
	}

	/**
	 * The first call creates a HashMap. Adding a name that is already present replaces its Path.
	 */
	public void addPath(String name, Path path) {
		if (this.callbacksMap == null)
			this.callbacksMap = new HashMap<>();
		this.callbacksMap.put(name, path);
	}

	public Map<String, Object> getVendorExtensions() {
		return vendorExtensions;
	}

	/**
	 * Stores any map here, including null or empty ones, and does not check the "x-" prefix the
	 * way VendorExtensions does.
	 */
	public void setVendorExtensions(Map<String, Object> extensions) {
		this.vendorExtensions = extensions;
	}

	/**
	 * Same as the setter, but returns this for chaining.
	 */
	public Callback extensions(Map<String, Object> extensions) {
		this.vendorExtensions = extensions;
		return this;
	}
}
