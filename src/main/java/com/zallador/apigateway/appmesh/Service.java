package com.zallador.apigateway.appmesh;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zallador.apigateway.appmesh.istio.ServiceMeshObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Represents a uniquely identified microservice which consists of various
 * endpoints
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonDeserialize(builder = Service.Builder.class)
public class Service implements Serializable {
	private String name;
	private String namespace;
	private String id;
	/**
	 * Stays null until getEndpoints or addEndpoint first creates it; the builder never sets it.
	 */
	private List<Endpoint> endpoints;
	private String apiId;
	private String apiName;
	private String yamlSpecification;
	private boolean doesHaveMicrogateway;
	private boolean doesHaveServiceMeshProxy;
	private List<ServiceMeshObject> serviceMeshObjects;

	/**
	 * Initializes a new Instance of Service
	 *
	 * @param id                     Id of the service
	 * @param name                   Name of the service
	 * @param namespace              Namespace of the service
	 * @param yamlspecification      YAML specification of the service
	 * @param isMicrogatewayPresent  Indicates if there is a Microgateway associated
	 *                               with the microservice
	 * @param isServiceMeshProxyPresent Indicates if there is a service mesh proxy associated
	 *                               with the microservice
	 * @param apiId                  Id of the API associated with the service
	 */
	private Service(String id, String name, String namespace, String yamlspecification, boolean isMicrogatewayPresent,
			boolean isServiceMeshProxyPresent, String apiId) {
		this.id = id;
		this.name = name;
		this.namespace = namespace;
		this.yamlSpecification = yamlspecification;
		this.doesHaveMicrogateway = isMicrogatewayPresent;
		this.doesHaveServiceMeshProxy = isServiceMeshProxyPresent;
		this.apiId = apiId;
	}

	/**
	 * Name of the service
	 * 
	 * @return the name
	 */
	public String getName() {
		return name;
	}

	/**
	 *
	 * @return the list of endpoints associated with the service
	 */
	public List<Endpoint> getEndpoints() {
		// The getter creates and keeps the list on first use. It never returns null, and callers
		// can add to the returned list directly.
		if (this.endpoints == null) {
			this.endpoints = new ArrayList<>();
		}
		return endpoints;
	}

	/**
	 * Adds an endpoint to the Service
	 *
	 * @param endpoint the endpoint that needs to be added to service
	 */
	public void addEndpoint(Endpoint endpoint) {
		if (this.endpoints == null) {
			this.endpoints = new ArrayList<>();
		}
		this.endpoints.add(endpoint);
	}

	/**
	 * returns unique id of the service
	 *
	 * @return the id
	 */
	public String getId() {
		return id;
	}

	/**
	 * returns YAML specification of the service
	 *
	 * @return YAML Specification
	 */
	public String getYamlSpecification() {
		return yamlSpecification;
	}

	/**
	 * returns Namespace of the service
	 * 
	 * @return namespace of the service.
	 */
	public String getNamespace() {
		return namespace;
	}

	public String getApiId() {
		return apiId;
	}

	/**
	 * apiId and doesHaveServiceMeshProxy are the only builder-set values that can still change
	 * after build.
	 */
	public void setApiId(String apiId) {
		this.apiId = apiId;
	}

	/**
	 * @return the doesHaveMicrogateway
	 */
	public boolean isDoesHaveMicrogateway() {
		// Jackson derives the property doesHaveMicrogateway from this "is" getter. It matches
		// withDoesHaveMicrogateway on the builder, so renaming either one breaks the JSON round
		// trip.
		return doesHaveMicrogateway;
	}

	/**
	 * @return the doesHaveServiceMeshProxy
	 */
	public boolean isDoesHaveServiceMeshProxy() {
		return doesHaveServiceMeshProxy;
	}

	/**
	 * @param doesHaveServiceMeshProxy
	 *            the doesHaveServiceMeshProxy to set
	 */
	public void setDoesHaveServiceMeshProxy(boolean doesHaveServiceMeshProxy) {
		this.doesHaveServiceMeshProxy = doesHaveServiceMeshProxy;
	}

	/**
	 * Like getEndpoints, this creates the list on first call. Neither the constructor nor the
	 * builder sets these objects, so this returned list is the only way to fill them.
	 */
	public List<ServiceMeshObject> getServiceMeshObjects() {
		if (this.serviceMeshObjects == null) {
			this.serviceMeshObjects = new ArrayList<>();
		}
		return serviceMeshObjects;
	}
	
	/**
	 * @return the apiName
	 */
	public String getApiName() {
		return apiName;
	}

	/**
	 * A Builder class to create Service object
	 */
	public static class Builder {
		String name;
		String id;
		String namespace;
		String yamlSpecification;
		/**
		 * Both flags default to false when their with-methods are not called.
		 */
		boolean isMicrogatewayPresent;
		boolean isServiceMeshProxyPresent;
		String apiId;
		String apiName;

		/**
		 * Sets the id on the builder
		 *
		 * @param id id of the service
		 * @return builder object
		 */
		public Builder withId(String id) {
			this.id = id;
			return this;
		}

		/**
		 * Sets the name on the builder
		 *
		 * @param name name of the service
		 * @return builder object
		 */
		public Builder withName(String name) {
			this.name = name;
			return this;
		}

		/**
		 * Sets the Namespace on the builder
		 *
		 * @param namespace namespace of the service
		 * @return builder object
		 */
		public Builder withNamespace(String namespace) {
			this.namespace = namespace;
			return this;
		}

		/**
		 * sets the yaml specification of the service
		 *
		 * @param yamlSpecification yamlSpecification of the service
		 * @return builder object
		 */
		@JsonProperty("yamlSpecification")
		public Builder withYAMLSpecification(String yamlSpecification) {
			this.yamlSpecification = yamlSpecification;
			return this;
		}

		/**
		 * Sets if the service has a microgateway associated to it
		 *
		 * @param isMicrogatewayPresent indicates whether or not microgateway is present
		 *                              for the service
		 * @return builder object
		 */
		public Builder withDoesHaveMicrogateway(boolean isMicrogatewayPresent) {
			this.isMicrogatewayPresent = isMicrogatewayPresent;
			return this;
		}

		/**
		 * Sets if a service mesh proxy is associated with the service
		 *
		 * @param isServiceMeshProxyPresent indicates whether or not a service mesh proxy is present
		 *                              in the service
		 * @return builder object
		 */
		public Builder withDoesHaveServiceMeshProxy(boolean isServiceMeshProxyPresent) {
			this.isServiceMeshProxyPresent = isServiceMeshProxyPresent;
			return this;
		}

		/**
		 * sets the API ID on the service
		 *
		 * @param apiID the APIID that needs to set on service
		 * @return builder object
		 */
		@JsonProperty("apiId")
		public Builder withAPIId(String apiID) {
			this.apiId = apiID;
			return this;
		}

		/**
		 * sets the API Name on the service
		 *
		 * @param apiName the API Name that needs to set on service
		 * @return builder object
		 */
		@JsonProperty("apiName")
		public Builder withAPIName(String apiName) {
			this.apiName = apiName;
			return this;
		}

		/**
		 * builds the new service object
		 *
		 * @return service object
		 */
		public Service build() {
			// apiName is not a constructor parameter and is set afterwards. Endpoints and service
			// mesh objects stay null until first reached through their getters.
			Service s = new Service(this.id, this.name, this.namespace, this.yamlSpecification,
					this.isMicrogatewayPresent, this.isServiceMeshProxyPresent, this.apiId);
			s.apiName = this.apiName;
			return s;
		}
	}
}
