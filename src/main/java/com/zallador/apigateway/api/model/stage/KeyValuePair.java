/*
 * Serializable pair of two strings, created either empty or through the two-argument constructor;
 * null parts are left out of JSON.
 */
package com.zallador.apigateway.api.model.stage;

import com.fasterxml.jackson.annotation.JsonInclude;
import java.io.Serializable;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class KeyValuePair implements Serializable {
	private String key;
	private String value;

	private static final long serialVersionUID = 1L;

	/**
	 * Jackson needs this no-argument constructor to create the object before calling the setters.
	 */
	public KeyValuePair() {
	}

	public KeyValuePair(String key, String value) {
		this.key = key;
		this.value = value;
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
}
