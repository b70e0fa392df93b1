/*
 * Four OpenID prompt values, serialized by Jackson through the @JsonValue toString as their own
 * lowercase names, for example "select_account".
 */
package com.zallador.apigateway.api.model.alias;

import com.fasterxml.jackson.annotation.JsonValue;

public enum OpenIDPrompt {
	none("none"),
	login("login"),
	consent("consent"),
	select_account("select_account");

	private final String prompt;

	private OpenIDPrompt(String prompt) {
		this.prompt = prompt;
	}

	@Override
	@JsonValue
	public String toString() {
		return prompt;
	}
}
