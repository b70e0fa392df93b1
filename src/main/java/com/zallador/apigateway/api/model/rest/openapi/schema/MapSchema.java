package com.zallador.apigateway.api.model.rest.openapi.schema;

/**
 * An object schema whose entries are described by additionalProperties.
 */
public class MapSchema extends Schema {
	private static final long serialVersionUID = 1L;

	public MapSchema() {
		setType("object");
	}
}
