/*
 * A schema whose type is preset to array, with one item schema that every element shares.
 */
package com.zallador.apigateway.api.model.rest.openapi.schema;

public class ArraySchema extends Schema {
	private static final long serialVersionUID = 1L;

	/**
	 * The items can themselves be an ArraySchema, which describes nested arrays.
	 */
	private Schema items;

	public ArraySchema() {
		setType("array");
	}

	public Schema getItems() {
		return items;
	}

	public void setItems(Schema items) {
		this.items = items;
	}

	public ArraySchema items(Schema items) {
		this.items = items;
		return this;
	}
}
