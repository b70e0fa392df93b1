/*
 * Abstract base for elements bound to an entity type: it adds an optional type reference, a lazily
 * created parameter map and a collection flag to the method list. getEntityTypeName derives the
 * type string that generateAPIValues writes and that EdmEntityType uses for equality.
 */
package com.zallador.apigateway.core.odata.edm;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public abstract class EdmTypedData extends EdmMethodContainer {
	
	private EdmEntityTypeData entityType;
	/**
	 * Null until setParameters or the first addParameter call; once created by addParameter it
	 * keeps insertion order.
	 */
	private Map<String, List<String>> parameters;
	private boolean collection;

	public EdmTypedData(String name, EdmEntityTypeData entityType) {
		super(name);
		collection = false;
		this.entityType = entityType;
	}

	public EdmEntityTypeData getEntityType() {
		return entityType;
	}

	/**
	 * Returns "" without a type, otherwise the qualified name, which may still be null if it was
	 * never set.
	 */
	public String getRawEntityTypeName() {
		if (entityType == null) {
			return "";
		} else {
			return entityType.getFullQualifiedName();
		}
	}

	/**
	 * With qualified name NS.Order it returns NS.Order, or Collection(NS.Order) when the
	 * collection flag is set; with no type it returns "" whatever the flag.
	 */
	public String getEntityTypeName() {
		if (entityType == null) {
			return "";
		} else {
			return isCollection() ? "Collection(" + getRawEntityTypeName() + ")" : getRawEntityTypeName();
		}
	}

	public Map<String, List<String>> getParameters() {
		return parameters;
	}

	public final void setParameters(Map<String, List<String>> parameters) {
		this.parameters = parameters;
	}

	/**
	 * A repeated name replaces the earlier values but keeps its original position in the map.
	 */
	public void addParameter(String name, List<String> values) {
		if (parameters == null) {
			parameters = new LinkedHashMap<>();
		}
		parameters.put(name, values);
	}

	/**
	 * Records a parameter that has no values, stored as an empty list.
	 */
	public void addParameter(String name) {
		addParameter(name, new ArrayList<>());
	}

	public boolean isCollection() {
		return collection;
	}

	public void setCollection(boolean collection) {
		this.collection = collection;
	}

	@Override
	public String toString() {
		return (entityType != null ? entityType.toString() : "null") + ", " + super.toString();
	}

}
