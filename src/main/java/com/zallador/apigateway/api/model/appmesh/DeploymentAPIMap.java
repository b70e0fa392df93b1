/*
 * Stores a map of string keys to string values under an entity id. It is made through the nested
 * Builder, which Jackson also uses to read it.
 */
package com.zallador.apigateway.api.model.appmesh;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zallador.apigateway.api.model.GatewayEntity;
import com.zallador.apigateway.api.model.annotation.Document;
import com.zallador.apigateway.api.model.annotation.Id;

import java.util.HashMap;
import java.util.Map;

import org.codehaus.jackson.annotate.JsonIgnore;

/**
 * A mapping of APIs to Policies
 */
@Document(indexName = "gateway_{0}", typeName = "appmesh_deployment_api")
@JsonDeserialize(builder = DeploymentAPIMap.Builder.class)
public class DeploymentAPIMap implements GatewayEntity {

	@Id
	private String entityId;

	private Map<String, String> apis;
	
	private DeploymentAPIMap(Builder builder) {
		this.entityId = builder.entityId;
		this.apis = builder.apis;
	}

	@JsonIgnore
	public String getEntityId() {
		return entityId;
	}

	public Map<String, String> getApis() {
		// A null map yields a new empty HashMap that is never stored, so entries put into it are
		// lost; only setApis replaces the held map.
		return apis != null ? apis : new HashMap<>();
	}

	public void setApis(Map<String, String> apis) {
		this.apis = apis;
	}

	public static class Builder {

		private String entityId;
		private Map<String, String> apis;

		public Builder() {
		}

		public Builder(DeploymentAPIMap copy) {
			this.entityId = copy.getEntityId();
			// Goes through getApis, so a null map on the source becomes an empty map in the copy,
			// while a non-null map is shared, not copied.
			this.apis = copy.getApis();
		}

		public Builder withEntityId(String entityId) {
			this.entityId = entityId;
			return this;
		}

		public Builder withApis(Map<String, String> apis) {
			this.apis = apis;
			return this;
		}

		public DeploymentAPIMap build() {
			return new DeploymentAPIMap(this);
		}
	}
}
