/*
 * A Schema whose type both constructors set to "gateway". It also holds a schema string.
 */
package com.zallador.apigateway.api.model.rest.openapi.schema;

public class GatewaySchema extends Schema {

	private static final String GATEWAY = "gateway";
	private String type = GATEWAY;
	private String schema;

	public GatewaySchema() {
		setType(GATEWAY);
	}

	/**
	 * Sets the type to "gateway" first, then stores the given schema string.
	 */
	public GatewaySchema(String schema) {
		setType(GATEWAY);
		this.setSchema(schema);

	}

	public String getSchema() {
		return schema;
	}

	public void setSchema(String schema) {
		this.schema = schema;
	}

}
