package com.zallador.apigateway.runtime.provider.service.odata;

import com.zallador.apigateway.api.model.rest.MethodType;
import com.zallador.apigateway.runtime.provider.service.IServiceResource;

import java.util.EnumMap;

/**
 * 
 * Holds the ODataResource and its methods
 * 
 *
 */

public class ODataResource implements IServiceResource<ODataMethod> {

	/**
	 * Holds at most one method per HTTP method type.
	 */
	private EnumMap<MethodType, ODataMethod> methods;

	public ODataResource() {
		methods = new EnumMap<MethodType, ODataMethod>(MethodType.class);
	}

	/**
	 * Adds the method.
	 *
	 * @param method
	 *            the method
	 */
	@Override
	public void addMethod(ODataMethod method) {
		// A second method with the same type replaces the first one.
		methods.put(method.getType(), method);
	}

	/**
	 * Gets the method.
	 *
	 * @param methodType
	 *            the method type
	 * @return the method for method type
	 */
	@Override
	public ODataMethod getMethod(MethodType methodType) {
		return methods.get(methodType);
	}

	/**
	 * @return the methods
	 */
	public EnumMap<MethodType, ODataMethod> getMethods() {
		// Returns the live map, so changes by callers show up in this resource.
		return methods;
	}

	/**
	 * @param methods
	 *            the methods to set
	 */
	public void setMethods(EnumMap<MethodType, ODataMethod> methods) {
		this.methods = methods;
	}

}
