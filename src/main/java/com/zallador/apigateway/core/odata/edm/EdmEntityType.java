/*
 * Entity type entry that adds lists of simple property names and navigation properties to the
 * typed base. Both lists are never null, because the constructor and setters replace null with a
 * new empty list. Equality and hashing depend only on the full type name.
 */
package com.zallador.apigateway.core.odata.edm;

import java.util.ArrayList;
import java.util.List;

public class EdmEntityType extends EdmTypedData {

	private List<String> simpleProperties;
	private List<EdmNavigationPropertyData> navigationProperties;

	public EdmEntityType(String name, EdmEntityTypeData entityType) {
		super(name, entityType);
		// Passing null here sets both lists to empty ones, so later add and iterate calls need no
		// null check.
		setNavigationProperties(null);
		setSimpleProperties(null);
	}

	public List<String> getSimpleProperties() {
		return simpleProperties;
	}

	public final void setSimpleProperties(List<String> simpleProperties) {
		this.simpleProperties = simpleProperties == null ? new ArrayList<>() : simpleProperties;
	}

	public List<EdmNavigationPropertyData> getNavigationProperties() {
		return navigationProperties;
	}

	public final void setNavigationProperties(List<EdmNavigationPropertyData> navigationProperties) {
		this.navigationProperties = navigationProperties == null ? new ArrayList<>() : navigationProperties;
	}
	
	/**
	 * Two instances are equal when their full type names match, whatever their element names. The
	 * collection flag is part of that name, so NS.Order and Collection(NS.Order) differ.
	 */
	@Override
	public boolean equals(Object obj) {
		if (obj instanceof EdmEntityType) {
			EdmEntityType type = (EdmEntityType) obj;
			return getEntityTypeName().equals(type.getEntityTypeName());
		}
		return false;
	}

	/**
	 * Consistent with equals; the hash changes if the collection flag or the qualified name
	 * changes, so keep both fixed while an instance sits in a hash-based collection.
	 */
	@Override
	public int hashCode() {
		return getEntityTypeName().hashCode();
	}

	@Override
	public String toString() {
		return "EdmEntityType: " + getName() + ", collection: " + isCollection() + ", entityTypeName: "
				+ getEntityTypeName() + "\n          " + super.toString() + "\n          simpleProperties: "
				+ simpleProperties + "\n          navigationProperties: " + navigationProperties;
	}

}
