package com.zallador.apigateway.api.model.soap;

import java.io.Serializable;

public abstract class AbstractSOAPObject implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * Base of the parts of a WSDL model (service, binding, endpoint, interface, operation, import):
	 * each has a name.
	 */
	private String name;

	protected AbstractSOAPObject() {
	}

	protected AbstractSOAPObject(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
