/*
 * Only one grant type, authorization_code, is defined; Jackson writes it through the @JsonValue
 * toString as that same string.
 */
package com.zallador.apigateway.api.model.alias;

import com.fasterxml.jackson.annotation.JsonValue;

public enum OpenIDGrantType {
	authorization_code("authorization_code");

	private final String openIDGrantType;

	private OpenIDGrantType(String openIDGrantType) {
		this.openIDGrantType = openIDGrantType;
	}

	@Override
	@JsonValue
	public String toString() {
		return openIDGrantType;
	}
}
