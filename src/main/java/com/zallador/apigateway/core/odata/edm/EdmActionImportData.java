package com.zallador.apigateway.core.odata.edm;

/**
 * A action import of an entity container: its name, the qualified name of the action (or entity type)
 * it refers to, and the HTTP methods it is called with.
 */
public class EdmActionImportData extends EdmMethodContainer {

	private String entityTypeName;

	public EdmActionImportData(String name) {
		super(name);
	}

	public String getEntityTypeName() {
		return entityTypeName;
	}

	public void setEntityTypeName(String entityTypeName) {
		this.entityTypeName = entityTypeName;
	}

	@Override
	public String toString() {
		return "EdmActionImportData: " + getName() + " -> " + entityTypeName + " [" + super.toString() + "]";
	}
}
