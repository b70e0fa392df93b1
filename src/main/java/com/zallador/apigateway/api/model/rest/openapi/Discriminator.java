/*
 * Names the property whose value picks the concrete schema, plus an optional map from those values
 * to schemas. Each field has a plain setter and a fluent one that returns this.
 */
package com.zallador.apigateway.api.model.rest.openapi;

import com.fasterxml.jackson.annotation.JsonInclude;
import java.io.Serializable;
import java.util.Map;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class Discriminator implements Serializable {
	private String propertyName;
	/**
	 * Keys are property values and values name the target schema. Null means there is no explicit
	 * mapping.
	 */
	private Map<String, String> mapping;

	private static final long serialVersionUID = 1L;

	public String getPropertyName() {
		return propertyName;
	}

	public void setPropertyName(String propertyName) {
		this.propertyName = propertyName;
	}

	public Discriminator propertyName(String propertyName) {
		this.propertyName = propertyName;
		return this;
	}

	public Map<String, String> getMapping() {
		return mapping;
	}

	public void setMapping(Map<String, String> mapping) {
		this.mapping = mapping;
	}

	public Discriminator mapping(Map<String, String> mapping) {
		this.mapping = mapping;
		return this;
	}
}
