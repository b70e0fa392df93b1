/*
 * Five OpenID display values whose lowercase constant names equal their strings; @JsonValue on
 * toString makes Jackson emit that string, such as "popup".
 */
package com.zallador.apigateway.api.model.alias;

import com.fasterxml.jackson.annotation.JsonValue;

public enum OpenIDDisplayValue {
	none("none"),
	page("page"),
	popup("popup"),
	touch("touch"),
	wap("wap");

	private final String openIDDisplayValue;

	private OpenIDDisplayValue(String openIDDisplayValue) {
		this.openIDDisplayValue = openIDDisplayValue;
	}

	@Override
	@JsonValue
	public String toString() {
		return openIDDisplayValue;
	}
}
