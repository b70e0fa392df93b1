/*
 * Navigation property linking to a target entity type, with its own opaque internal object. The
 * target is also handed to the base class, so getEntityType and getTargetType return the same
 * instance.
 */
package com.zallador.apigateway.core.odata.edm;

/**
 * Data holder object that links to a foreign entity type.
 */
public class EdmNavigationPropertyData extends EdmTypedData {

	private EdmEntityTypeData targetType;
	/**
	 * Kept apart from the target type's own internal object, and only ever read back.
	 */
	private Object internalEntityType;

	public EdmNavigationPropertyData(String name, Object internalEntityType, EdmEntityTypeData targetType) {
		super(name, targetType);
		this.targetType = targetType;
		this.internalEntityType = internalEntityType;
	}

	public Object getInternalEntityType() {
		return internalEntityType;
	}
	
	public EdmEntityTypeData getTargetType() {
		return targetType;
	}

	@Override
	public String toString() {
		return "EdmNavigationPropertyData: " + getName() + " [" + super.toString() + "] "
				+ "targetType: " + targetType;
	}

}
