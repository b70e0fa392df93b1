/*
 * Describes a named SOAP endpoint by its access URI and the binding it uses.
 */
package com.zallador.apigateway.api.model.soap;

public class SOAPEndpoint extends AbstractSOAPObject {

	private String accessURI;
	private SOAPBinding binding;

	public SOAPEndpoint(final String name, final String accessURI, final SOAPBinding binding) {
		super(name);
		this.setAccessURI(accessURI);
		this.setBinding(binding);
	}

	public String getAccessURI() {
		return accessURI;
	}

	/**
	 * The setter is final because the constructor calls it. A null URI is stored as an empty
	 * string.
	 */
	public final void setAccessURI(final String accessURI) {
		this.accessURI = (accessURI != null ? accessURI : "");
	}

	public SOAPBinding getBinding() {
		return binding;
	}

	public final void setBinding(final SOAPBinding binding) {
		this.binding = binding;
	}

	@Override
	public String toString() {
		return "SOAPEndpoint " + getName() + ", accessURI: " + this.accessURI + ", binding:\n" + this.binding;
	}
}
