/*
 * Schema whose type is preset to "string" on construction.
 */
package com.zallador.apigateway.api.model.rest.openapi.schema;

public class StringSchema extends Schema {
	private static final long serialVersionUID = 1L;

	public StringSchema() {
		setType("string");
	}
}
