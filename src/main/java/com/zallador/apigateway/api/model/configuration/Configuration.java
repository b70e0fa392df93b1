package com.zallador.apigateway.api.model.configuration;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;
import com.zallador.apigateway.api.model.GatewayEntity;
import com.zallador.apigateway.api.model.ModelAcceptVisitor;
import com.zallador.apigateway.api.model.ModelVisitor;
import com.zallador.apigateway.api.model.annotation.Document;
import com.zallador.apigateway.api.model.annotation.Id;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

@Document(indexName = "gateway_{0}", typeName = "configurations")
@JsonDeserialize(builder = Configuration.Builder.class)
public class Configuration implements GatewayEntity, Serializable, ModelAcceptVisitor<ModelVisitor> {

    private static final long serialVersionUID = 1L;

    /**
     * Constant for the ID (primary key) field.
     */
    public static final String ID = "configId";

    @Id
    private final String configId;
    private final String userName;
    private final Map<String, String> internalPorts;
    private final Map<String, Object> properties;

    /**
     * A null internalPorts becomes an empty map. The properties map is stored as given, without
     * copying, and may be null.
     */
    public Configuration(String configId, String userName, Map<String, String> internalPorts, Map<String, Object> properties) {
        this.configId = configId;
        this.userName = userName;
        this.internalPorts = (internalPorts == null) ? new HashMap<>() : internalPorts;
        this.properties = properties;
    }

    @Override
    public void accept(ModelVisitor v) throws Exception {
        v.visit(this);
    }

    public String getConfigId() {
        return configId;
    }

    /**
     * Returns a read-only view of the live map, not a copy. The properties field must be non-null
     * here, since Collections.unmodifiableMap rejects null.
     */
    public Map<String, Object> getProperties() {
        return Collections.unmodifiableMap(properties);
    }

    public String getUserName() {
        return this.userName;
    }

    public Map<String, String> getInternalPorts() {
        // The constructor never leaves this field null, so callers get a read-only view.
        if (this.internalPorts != null) {
            return Collections.unmodifiableMap(this.internalPorts);
        }
        return this.internalPorts;
    }

    @Override
    public String toString() {
        return "Configuration " + configId + ". " + this.properties;
    }

    /**
     * Kept out of JSON because it only repeats configId.
     */
    @JsonIgnore
    public String getEntityId() {
        return configId;
    }

    /**
     * Returns a new configuration and changes neither input. This object's properties are copied
     * first, then the argument's are laid over them, so the argument wins on duplicate keys: {a=1,
     * b=2} merged with {b=3} gives {a=1, b=3}. The id, user name and internal ports map come from
     * this object only. The argument must be non-null and have non-null properties.
     */
    public Configuration merge(Configuration config) {
        Map<String, Object> properties = new HashMap<>();
        properties.putAll(this.properties);
        Configuration configuration = new Configuration(configId, userName, internalPorts, properties);
        // Writes through the field because getProperties would return a read-only view.
        configuration.properties.putAll(config.properties);
        return configuration;
    }

    @JsonPOJOBuilder
    public static class Builder {
        private String configId;
        private String userName;
        /**
         * Both maps start empty, so build never passes null maps.
         */
        private Map<String, String> internalPortsMap = new HashMap<>();
        private Map<String, Object> propertiesMap = new HashMap<>();

        public Builder() {
            // Default constructor
        }

        /**
         * Instantiates a new builder from an existing configuration.
         * 
         * @param configuration Existing configuration.
         */
        public Builder(final Configuration configuration) {
            // A null source leaves the builder empty.
            if (configuration == null) {
                return;
            }
            this.configId = configuration.configId;
            this.userName = configuration.userName;
            // Entries are copied into the builder's own maps, so later with* calls never alter the
            // source configuration.
            Map<String, String> internalPorts = configuration.getInternalPorts();
            if (internalPorts != null) {
                this.internalPortsMap.putAll(internalPorts);
            }
            Map<String, Object> properties = configuration.properties;
            if (properties != null) {
                this.propertiesMap.putAll(properties);
            }
        }

        /**
         * Sets the {@code configId} and returns a reference to this Builder
         * so that the methods can be chained together.
         * 
         * @param configId the {@code configId} to set (configId that represents the ID of the configuration)
         * @return a reference to this Builder
         */
        public Builder withConfigId(String configId) {
            this.configId = configId;
            return this;
        }

        /**
         * Sets the {@code userName} and returns a reference to this Builder
         * so that the methods can be chained together.
         * 
         * @param userName the {@code userName} to set (userName that represents the user name of the configuration)
         * @return a reference to this Builder
         */
        public Builder withUserName(String userName) {
            this.userName = userName;
            return this;
        }

        /**
         * Sets the {@code internalPorts} and returns a reference to this Builder
         * so that the methods can be chained together.
         * 
         * @param internalPorts the {@code internalPorts} to set (internalPorts that represents the internal ports of the configuration)
         * @return a reference to this Builder
         */
        public Builder withInternalPorts(Map<String, String> internalPorts) {

            // Null clears all ports. A non-null map is merged into the existing entries, not
            // swapped in: {a=x} and then {b=y} gives {a=x, b=y}.
            if (internalPorts == null) {
                this.internalPortsMap.clear();
                return this;
            }

            this.internalPortsMap.putAll(internalPorts);
            return this;
        }

        /**
         * Sets the {@code properties} and returns a reference to this Builder
         * so that the methods can be chained together.
         * 
         * @param properties the {@code properties} to set (properties that represents the properties of this configuration)
         * @return a reference to this Builder
         */
        public Builder withProperties(Map<String, Object> properties) {

            // Unlike withInternalPorts, null leaves the collected properties untouched. A non-null
            // map is merged, and later keys overwrite earlier ones.
            if (properties == null) {
                return this;
            }

            this.propertiesMap.putAll(properties);
            return this;
        }

        /**
         * Builds a new {@link Configuration} from the state stored in this builder.
         * 
         * @return A {@link Configuration} from the state stored in this builder.
         */
        public Configuration build() {
            // The builder's maps are handed over without copying. Configurations built from one
            // builder share these maps, and later with* calls show through in them.
            return new Configuration(configId, userName, internalPortsMap, propertiesMap);
        }
    }
}
