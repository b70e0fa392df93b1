/*
 * Entity set entry: a name plus the entity type it exposes, printed together with the inherited
 * type and method details.
 */
package com.zallador.apigateway.core.odata.edm;

public class EdmEntitySetData extends EdmTypedData {

	public EdmEntitySetData(String name, EdmEntityTypeData entityType) {
		super(name, entityType);
	}

	@Override
	public String toString() {
		return "EdmEntitySetData: " + getName() + " [" + super.toString() + "]";
	}

}
