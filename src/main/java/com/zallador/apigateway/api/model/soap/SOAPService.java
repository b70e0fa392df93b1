package com.zallador.apigateway.api.model.soap;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Models a SOAP service and the basic operations on it.
 */
public class SOAPService extends AbstractSOAPObject {

	/** The service namespace */
	private String namespace;

	/** The endpoints for the service. */
	private Collection<SOAPEndpoint> endpoints;

	/**
	 * Creates a new <code>SOAPService</code> instance.
	 *
	 * @param name the name of the service
	 * @param namespace the namespace of the service; <code>null</code> is stored as an empty string
	 */
	public SOAPService(String name, String namespace) {
		super(name);
		// Null becomes "", so getNamespace never returns null.
		this.namespace = (namespace != null ? namespace : "");
		endpoints = new ArrayList<SOAPEndpoint>();
	}

	/**
	 * Obtains the namespace for this service.
	 *
	 * @return the namespace of this service
	 */
	public String getNamespace() {
		return namespace;
	}

	/**
	 * Obtains the endpoints defined for this service.
	 *
	 * @return the endpoints defined for this service
	 */
	public Collection<SOAPEndpoint> getEndpoints() {
		return endpoints;
	}


	/**
	 * Adds the specified endpoint to the set of endpoints defined for this service.
	 *
	 * @param endpoint the endpoint to add
	 */
	public void addEndpoint(SOAPEndpoint endpoint) {
		// Null endpoints are dropped here, but the collection returned by getEndpoints is the live
		// one and can still be changed directly.
		if (endpoint != null) {
			endpoints.add(endpoint);
		}
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		for (SOAPEndpoint ep : endpoints) {
			sb.append(ep);
			sb.append("\n");
		}
		// With two endpoints this yields "SOAPService name, endpoints (2):\n" followed by each
		// endpoint on its own line.
		return "SOAPService " + getName() + ", endpoints (" + endpoints.size() + "):\n" + sb.toString();
	}
}
