/*
 * A schema preset to type string with format date.
 */
package com.zallador.apigateway.api.model.rest.openapi.schema;

public class DateSchema extends Schema {
	private static final long serialVersionUID = 1L;

	public DateSchema() {
		setType("string");
		setFormat("date");
	}
}
