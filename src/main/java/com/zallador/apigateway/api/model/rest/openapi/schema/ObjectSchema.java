/*
 * Schema preset to the JSON type "object" when constructed.
 */
package com.zallador.apigateway.api.model.rest.openapi.schema;

public class ObjectSchema extends Schema {
	private static final long serialVersionUID = 1L;

	public ObjectSchema() {
		setType("object");
	}
}
