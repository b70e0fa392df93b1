/*
 * A schema whose type is preset to boolean by its constructor.
 */
package com.zallador.apigateway.api.model.rest.openapi.schema;

public class BooleanSchema extends Schema {
	private static final long serialVersionUID = 1L;

	public BooleanSchema() {
		setType("boolean");
	}
}
