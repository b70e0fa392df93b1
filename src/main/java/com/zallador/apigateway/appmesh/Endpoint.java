package com.zallador.apigateway.appmesh;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An Endpoint represents the unique url that is associated with a Service which
 * is registered on an AppMesh
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonDeserialize(builder = Endpoint.Builder.class)
public class Endpoint implements Serializable {
	/**
	 * Changing this value makes previously serialized Endpoint instances fail to deserialize.
	 */
	private static final long serialVersionUID = 4246306344247413695L;
	public static final String INTERNAL_ENDPOINT = "internal";
	public static final String EXTERNAL_ENDPOINT = "external";
	public static final String INGRESS_ENDPOINT = "ingress";
	private String name;
	/**
	 * The constructor always overwrites this initial list; through the builder's methods it is
	 * never null.
	 */
	private List<String> url = new ArrayList<>();
	private String type;
	private String serviceType;
	private String targetPort;
	private String protocol;
	private String port;
	private String microservicePort;
	private String microgatewayPort;
	private String namespace;
	private Boolean serviceFlow;

	/**
	 * Initializes a new instance of Endpoint
	 * 
	 * @param name            name of the endpoint
	 * @param url             resolved URL of the endpoint
	 * @param type            type of Endpoint i.e. either internal Microservice
	 *                        Endpoint or external Microgateway Endpoint or ingress
	 *                        Endpoint
	 * @param targetPort      target port of the service
	 * @param protocol        protocol of service (example http,https,tcp,tls)
	 * @param port            service port
	 * @param microservicePort microservice port
	 */
	private Endpoint(String name, List<String> url, String type, String targetPort, String protocol, String port, String microservicePort) {
		this.name = name;
		// The list is stored as given, not copied, so later changes to the caller's list show
		// through getUrl.
		this.url = url;
		this.targetPort = targetPort;
		this.type = type;
		this.protocol = protocol;
		this.port = port;
		this.microservicePort = microservicePort;
	}

	/**
	 * Returns the name of the endpoint
	 * 
	 * @return endpoint name
	 */
	public String getName() {
		return name;
	}

	/**
	 * List of Urls associated with the endpoint
	 * 
	 * @return url
	 */
	public List<String> getUrl() {
		return url;
	}

	/**
	 * Type of the endpoint. Possible values {@code Endpoint.INTERNAL_ENDPOINT}
	 * {@code Endpoint.EXTERNAL_ENDPOINT}, {@code Endpoint.INGRESS_ENDPOINT}
	 * 
	 * @return type of Endpoint
	 */
	public String getType() {
		return type;
	}

	public String getServiceType() {
		return serviceType;
	}
	
	/**
	 * endpoint target port.
	 * 
	 * @return target port
	 */
	public String getTargetPort() {
		return targetPort;
	}

	/**
	 * endpoint protocol. (example http,https,tcp,tls)
	 * 
	 * @return protocol
	 */
	public String getProtocol() {
		return protocol;
	}

	/**
	 * endpoint port
	 * 
	 * @return port
	 */
	public String getPort() {
		return port;
	}

	/**
	 * microservice port
	 * 
	 * @return microservice port
	 */
	public String getMicroservicePort() {
		return microservicePort;
	}

	/**
	 * microgateway endpoint port
	 * 
	 * @return microgateway port
	 */
	public String getMicrogatewayPort() {
		return microgatewayPort;
	}

	/**
	 * microgateway endpoint namespace
	 * 
	 * @return microgateway namespace
	 */
	public String getNamespace() {
		return namespace;
	}

	/**
	 * changes the name and url of the Endpoint
	 * 
	 * @param name name of the endpoint
	 * @param url  Resolved url of endpoint
	 */
	public void changeNameAndUrl(String name, String url) {
		this.name = name;
		// The new list is immutable: after this call, adding to the list returned by getUrl throws
		// UnsupportedOperationException.
		this.url = Collections.singletonList(url);
	}

	/**
	 * indicates if Endpoint is a representative of entire service
	 * 
	 * @return boolean representative
	 */
	@JsonProperty("serviceFlow")
	public Boolean isServiceFlow() {
		return serviceFlow;
	}

	@Override
	public String toString() {
		// Only name and url are printed; the other fields do not appear.
		return "Endpoint " + name + ", url: " + url;
	}

	/**
	 * Jackson builds instances through this class. With the default naming, a JSON property maps
	 * to the method name without its "with" prefix, so renaming a method changes the property it
	 * accepts.
	 */
	public static class Builder {
		String name;
		String type;
		String serviceType;
		String targetPort;
		String protocol;
		List<String> url = new ArrayList<>();
		String port;
		String microservicePort;
		String microgatewayPort;
		String namespace;
		/**
		 * Defaults to true when the property is absent. An explicit null is kept, so isServiceFlow
		 * may return null.
		 */
		Boolean serviceFlow = true;

		public Builder withName(String name) {
			this.name = name;
			return this;
		}

		public Builder withUrl(List<String> url) {
			// A null list is replaced by an empty one so that getUrl does not return null.
			this.url = url != null ? url : new ArrayList<>();
			return this;
		}

		public Builder withType(String type) {
			this.type = type;
			return this;
		}
		
		public Builder withServiceType(String serviceType) {
			this.serviceType = serviceType;
			return this;
		}

		public Builder withTargetPort(String targetPort) {
			this.targetPort = targetPort;
			return this;
		}

		public Builder withProtocol(String protocol) {
			this.protocol = protocol;
			return this;
		}

		public Builder withPort(String port) {
			this.port = port;
			return this;
		}

		public Builder withMicroservicePort(String port) {
			this.microservicePort = port;
			return this;
		}

		public Builder withMicrogatewayPort(String microgatewayPort) {
			this.microgatewayPort = microgatewayPort;
			return this;
		}

		public Builder withNamespace(String namespace) {
			this.namespace = namespace;
			return this;
		}

		public Builder withServiceFlow(Boolean serviceFlow) {
			this.serviceFlow = serviceFlow;
			return this;
		}

		public Endpoint build() {
			// The constructor takes only seven values and the other four are assigned below. A new
			// field must be passed in one of the two places or it stays null.
			Endpoint endpoint = new Endpoint(this.name, this.url, this.type, this.targetPort, this.protocol, this.port, this.microservicePort);
			endpoint.microgatewayPort = microgatewayPort;
			endpoint.namespace = namespace;
			endpoint.serviceFlow = serviceFlow;
			endpoint.serviceType = serviceType;
			return endpoint;
		}
	}
}
