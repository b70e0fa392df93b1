/*
 * Abstract base holding a name, storing a null name as an empty string.
 */
package com.zallador.apigateway.core.odata.edm;

public abstract class EdmCommonData {
	
	private String name;
	
	public EdmCommonData(String name) {
		this.name = name == null ? "" : name;
	}
	
	public String getName() {
		return name;
	}

}
