/*
 * Abstract base that keeps a list of method name strings, either derived from EdmMethods values or
 * added one by one. The list is never null, because the constructor passes null to setMethods,
 * which always creates a new list.
 */
package com.zallador.apigateway.core.odata.edm;

import java.util.ArrayList;
import java.util.List;

public abstract class EdmMethodContainer extends EdmCommonData {

	private List<String> methods;
	
	public EdmMethodContainer(String name) {
		super(name);
		setMethods(null);
	}

	public List<String> getMethods() {
		return methods;
	}

	/**
	 * Replaces any earlier list with a new one holding each value's lowercase name; null gives an
	 * empty list.
	 */
	public final void setMethods(EdmMethods[] methods) {
		this.methods = new ArrayList<>();
		if (methods != null) {
			for (EdmMethods method : methods) {
				this.methods.add(method.getMethodName());
			}
		}
	}
	
	/**
	 * Applies defaults only when no method has been set or added yet; an existing non-empty list
	 * stays as it is.
	 */
	public final void setMethodsNotAlreadySet(EdmMethods[] methods) {
		if (this.methods.isEmpty()) {
			setMethods(methods);
		}
	}

	/**
	 * Ignores null and empty strings but does not remove duplicates.
	 */
	public final void addMethod(String method) {
		if (method != null && !method.isEmpty()) {
			methods.add(method);
		}
	}
	
	@Override
	public String toString() {
		return "methods: " + methods;
	}
	
}
