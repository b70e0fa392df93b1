/*
 * A schema whose type is preset to number when it is constructed.
 */
package com.zallador.apigateway.api.model.rest.openapi.schema;

public class NumberSchema extends Schema {
	private static final long serialVersionUID = 1L;

	public NumberSchema() {
		setType("number");
	}
}
