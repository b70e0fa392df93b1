package com.zallador.apigateway.core.odata.edm;

/**
 * A function import of an entity container: its name, the qualified name of the function (or entity type)
 * it refers to, and the HTTP methods it is called with.
 */
public class EdmFunctionImportData extends EdmMethodContainer {

	private String entityTypeName;

	public EdmFunctionImportData(String name) {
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
		return "EdmFunctionImportData: " + getName() + " -> " + entityTypeName + " [" + super.toString() + "]";
	}
}
