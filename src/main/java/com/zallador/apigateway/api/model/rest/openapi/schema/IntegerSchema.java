/*
 * A schema whose type is preset to integer when it is constructed.
 */
package com.zallador.apigateway.api.model.rest.openapi.schema;

public class IntegerSchema extends Schema {
	private static final long serialVersionUID = 1L;

	public IntegerSchema() {
		setType("integer");
	}
}
