/*
 * A schema built from other schemas through three lists, allOf, anyOf and oneOf, each with a plain
 * setter and a fluent setter. Its constructor sets the type to composed.
 */
package com.zallador.apigateway.api.model.rest.openapi.schema;

import java.util.List;

public class ComposedSchema extends Schema {
	private static final long serialVersionUID = 1L;

	/**
	 * The lists are stored as passed and may be null or empty, and any mix of the three can be
	 * set.
	 */
	private List<Schema> allOf;
	private List<Schema> anyOf;
	private List<Schema> oneOf;

	public ComposedSchema() {
		setType("composed");
	}

	public List<Schema> getAllOf() {
		return allOf;
	}

	public void setAllOf(List<Schema> allOf) {
		this.allOf = allOf;
	}

	public ComposedSchema allOf(List<Schema> allOf) {
		this.allOf = allOf;
		return this;
	}

	public List<Schema> getAnyOf() {
		return anyOf;
	}

	public void setAnyOf(List<Schema> anyOf) {
		this.anyOf = anyOf;
	}

	public ComposedSchema anyOf(List<Schema> anyOf) {
		this.anyOf = anyOf;
		return this;
	}

	public List<Schema> getOneOf() {
		return oneOf;
	}

	public void setOneOf(List<Schema> oneOf) {
		this.oneOf = oneOf;
	}

	public ComposedSchema oneOf(List<Schema> oneOf) {
		this.oneOf = oneOf;
		return this;
	}
}
