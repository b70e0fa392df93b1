/*
 * Describes one entity type by its name, a full qualified name and an opaque internal object
 * passed in unchanged. The qualified name stays null until setFullQualifiedName is called, and
 * EdmTypedData builds its type strings from it.
 */
package com.zallador.apigateway.core.odata.edm;

public class EdmEntityTypeData extends EdmCommonData {

	private String fullQualifiedName;
	/**
	 * Held only so that callers can read it back; nothing in these classes inspects it.
	 */
	private Object internalEntityType;

	public EdmEntityTypeData(String name, Object internalEntityType) {
		super(name);
		this.internalEntityType = internalEntityType;
	}

	public Object getInternalEntityType() {
		return internalEntityType;
	}

	public String getFullQualifiedName() {
		return fullQualifiedName;
	}

	public void setFullQualifiedName(String fullQualifiedName) {
		this.fullQualifiedName = fullQualifiedName;
	}
	
	@Override
	public String toString() {
		return "EdmEntityTypeData: " + getName() + ", fullQualified: " + fullQualifiedName 
				+ ", internalType: " + internalEntityType;
	}

}
