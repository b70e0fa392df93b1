/*
 * Schema preset to type "string" with format "uuid" on construction.
 */
package com.zallador.apigateway.api.model.rest.openapi.schema;

public class UUIDSchema extends Schema {
	private static final long serialVersionUID = 1L;

	public UUIDSchema() {
		setType("string");
		setFormat("uuid");
	}
}
