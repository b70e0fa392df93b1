/*
 * Holds one OpenAPI example: a summary, a description, an inline value or a URL to an external
 * value, or a $ref to a shared example. Each field has a getter, a setter and a fluent setter that
 * returns this.
 */
package com.zallador.apigateway.api.model.rest.openapi.component;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.zallador.apigateway.api.model.rest.VendorExtensions;
import java.io.Serializable;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class Example extends VendorExtensions implements Serializable {
	private String summary;
	private String description;
	/**
	 * The inline value is kept as a string, so structured example content must already be text
	 * when it is set.
	 */
	private String value;
	private String externalValue;
	/**
	 * The $ character is legal in a Java identifier, which lets the field and its accessors use
	 * the same name as the OpenAPI $ref key.
	 */
	private String $ref;

	private static final long serialVersionUID = 1L;

	public String getSummary() {
		return summary;
	}

	public void setSummary(String summary) {
		this.summary = summary;
	}

	public Example summary(String summary) {
		this.summary = summary;
		return this;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public Example description(String description) {
		this.description = description;
		return this;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public Example value(String value) {
		this.value = value;
		return this;
	}

	public String getExternalValue() {
		return externalValue;
	}

	public void setExternalValue(String externalValue) {
		this.externalValue = externalValue;
	}

	public Example externalValue(String externalValue) {
		this.externalValue = externalValue;
		return this;
	}

	public String get$ref() {
		return $ref;
	}

	public void set$ref(String $ref) {
		this.$ref = $ref;
	}

	public Example $ref(String $ref) {
		this.$ref = $ref;
		return this;
	}
}
