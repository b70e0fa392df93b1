package com.zallador.apigateway.appmesh.istio;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.io.Serializable;

/**
 * Instances have no setters, so name, YAML specification and type are fixed once built. Null
 * values are left out of the JSON.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonDeserialize(builder = ServiceMeshObject.Builder.class)
public class ServiceMeshObject implements Serializable {
	private String name;
	private String yamlSpecification;
	private String type;

	/**
	 * Initializes a new Instance of Service Mesh Object
	 *
	 * @param name                   Name of the service mesh object
	 * @param yamlspecification      YAML specification of the service mesh object
	 * @param type                   Type of the service mesh object
	 */

	private ServiceMeshObject(String name, String yamlspecification, String type) {
		this.name = name;
		this.yamlSpecification = yamlspecification;
		this.type = type;

	}

	/**
	 * Name of the service mesh object
	 *
	 * @return the name
	 */
	public String getName() {
		return name;
	}

	/**
	 * returns YAML specification of the service mesh object
	 *
	 * @return YAML Specification
	 */
	public String getYamlSpecification() {
		return yamlSpecification;
	}

	/**
	 * This returns the type of the Service Mesh object, e.g. virtual service,
	 * service entry, destination rule
	 *
	 * @return Type
	 */
	public String getType() {
		return type;
	}

	/**
	 * A Builder class to create ServiceMeshObject
	 */
	public static class Builder {
		String name;
		String yamlSpecification;
		String type;

		/**
		 * The type is given only here and has no with-method, so each builder produces objects of
		 * a single type.
		 */
		@JsonCreator
		public Builder(@JsonProperty("type") String type) {
			this.type = type;
		}

		/**
		 * Sets the name on the builder
		 *
		 * @param name name of the service mesh object
		 * @return builder object
		 */
		public Builder withName(String name) {
			this.name = name;
			return this;
		}

		/**
		 * sets the yaml specification of the service mesh object
		 *
		 * @param yamlSpecification yamlSpecification of the service mesh object
		 * @return builder object
		 */
		@JsonProperty("yamlSpecification")
		public Builder withYAMLSpecification(String yamlSpecification) {
			this.yamlSpecification = yamlSpecification;
			return this;
		}

		/**
		 * builds the new service mesh object
		 *
		 * @return service mesh object
		 */
		public ServiceMeshObject build() {
			// Name and YAML specification stay null if they were not set on the builder.
			return new ServiceMeshObject(this.name, this.yamlSpecification, this.type);
		}
	}
}
