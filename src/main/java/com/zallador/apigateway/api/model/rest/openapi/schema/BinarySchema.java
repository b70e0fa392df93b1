/*
 * A schema preset to type string with format binary, for raw bytes.
 */
package com.zallador.apigateway.api.model.rest.openapi.schema;

public class BinarySchema extends Schema {
	private static final long serialVersionUID = 1L;

	public BinarySchema() {
		setType("string");
		setFormat("binary");
	}
}
