/*
 * Function or action description: its methods, an ordered list of name/value parameters and a
 * return type. generateAPIValues later turns it into a method map keyed by the function name.
 */
package com.zallador.apigateway.core.odata.edm;

import java.util.ArrayList;
import java.util.List;

public class EdmFunctionData extends EdmMethodContainer {

	private List<EdmParameterData> parameters;
	/**
	 * Null until setReturnType is called, because the constructor does not initialise it; the
	 * setter turns null into an empty string.
	 */
	private String returnType;

	public EdmFunctionData(String name) {
		super(name);
		parameters = new ArrayList<>();
	}

	public List<EdmParameterData> getParameters() {
		return parameters;
	}

	/**
	 * Appends without checking names, so duplicates are kept here and collapse to the last value
	 * once converted into a map.
	 */
	public void addParameter(String name, String value) {
		parameters.add(new EdmParameterData(name, value));
	}

	public String getReturnType() {
		return returnType;
	}

	public final void setReturnType(String returnType) {
		this.returnType = returnType == null ? "" : returnType;
	}

	@Override
	public String toString() {
		return "EdmFunctionData: " + getName() + ", returnType: " + returnType + ", parameters: " + parameters;
	}

	/**
	 * Package-private name/value pair for one parameter; both fields may be null.
	 */
	static class EdmParameterData {

		private String name;
		private String value;

		public EdmParameterData(String name, String value) {
			this.name = name;
			this.value = value;
		}

		public String getName() {
			return name;
		}

		public String getValue() {
			return value;
		}

	}

}
