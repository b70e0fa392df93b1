/*
 * Singleton entry: a name plus its entity type, printed with the inherited type and method
 * details.
 */
package com.zallador.apigateway.core.odata.edm;

public class EdmSingletonData extends EdmTypedData {

	public EdmSingletonData(String name, EdmEntityTypeData entityType) {
		super(name, entityType);
	}

	@Override
	public String toString() {
		return "EdmSingletonData: " + getName() + " [" + super.toString() + "]";
	}
	
}
