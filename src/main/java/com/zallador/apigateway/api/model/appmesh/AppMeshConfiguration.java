/*
 * Wraps an id and a free-form map of configuration values, and reads typed settings from that map
 * with fallbacks. Namespaces default to a single default entry, and string settings come back as
 * null when missing, empty or not a String. Instances have no setters. They are made through the
 * nested Builder, which Jackson also uses with its default with-prefix naming.
 */
package com.zallador.apigateway.api.model.appmesh;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zallador.apigateway.api.model.GatewayEntity;
import com.zallador.apigateway.api.model.annotation.Document;
import com.zallador.apigateway.api.model.annotation.Id;

import java.util.Collections;
import java.util.List;
import java.util.Map;

@Document(indexName = "gateway_{0}", typeName = "appmesh")
@JsonDeserialize(builder = AppMeshConfiguration.Builder.class)
public final class AppMeshConfiguration implements GatewayEntity {

	@Id
	private String id;
    private Map<String, Object> configuration;

    private AppMeshConfiguration(Builder builder) {
        id = builder.id;
        configuration = builder.configuration;
    }
    public String getId() {
        return id;
    }
    public Map<String, Object> getConfiguration() {
        return configuration;
    }


	@JsonIgnore
	public List<String> getNameSpaces(){
		if (getConfiguration() != null){
			// Unchecked cast, so the list entries are not checked to be strings here. A missing or
			// empty list falls through to an immutable singleton list, e.g. no namespace entry
			// gives [default].
			List<String> nameSpaces = (List<String>)getConfiguration().get(NAMESPACE);
			if (nameSpaces != null && !nameSpaces.isEmpty()){
				return nameSpaces;
			}
		}
		return Collections.singletonList(DEFAULT_NAMESPACE);
	}

	@JsonIgnore
	public String getMicrogatewayRepo(){
		return getStringProperty(MICROGATEWAY_REPO);
	}

	@JsonIgnore
	public String getCurrentCluster(){
		return getStringProperty(CLUSTER_NAME);
	}

	@JsonIgnore
	private String getStringProperty(String propertyName) {
		if (getConfiguration() != null) {
			Object value = getConfiguration().get(propertyName);
			if (value instanceof String) {
				String propertyValue = (String)value;
				if (propertyValue != null && propertyValue.length() > 0) {
					return propertyValue;
				}
			}
		}
		return null;
	}

	private static final String NAMESPACE = "namespace";

	private static final String MICROGATEWAY_REPO = "microgatewayRepo";
	/**
	 * The cluster name is read from the key current-context.
	 */
	private static final String CLUSTER_NAME = "current-context";

	public static final String DEFAULT_NAMESPACE = "default";

	public static final String MICROGATEWAY_POOL_NAME = "Appmesh-Microgateway";

	@JsonIgnore
	public String getEntityId() {
		return getId();
	}

    public static class Builder {
		private String id;
		private Map<String, Object> configuration;

        public Builder() {
        }
        public Builder(AppMeshConfiguration copy) {
			this.id = copy.getId();
			// Shares the source's map rather than copying it, so edits to that map affect both
			// instances.
			this.configuration = copy.getConfiguration();
		}
        
        public Builder withId(String id) {
            this.id = id;
            return this;
        }
        public Builder withConfiguration(Map<String, Object> configuration) {
            this.configuration = configuration;
            return this;
        }
        public AppMeshConfiguration build() {
            return new AppMeshConfiguration(this);
        }
    }
}
