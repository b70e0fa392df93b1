/*
 * Links an id to a version, an associated entity id and free-form attributes, with the three
 * string fields fixed at construction. Instances are built through Builder, which Jackson also
 * uses when deserializing. Builder collects values into its own map, build assigns a random UUID
 * when no id was given, and the constructor copies the map into the instance.
 */
package com.zallador.apigateway.api.model.migration;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;
import com.zallador.apigateway.api.model.GatewayEntity;
import com.zallador.apigateway.api.model.annotation.Document;
import com.zallador.apigateway.api.model.annotation.Id;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Model class to hold information about entity being migrated temporary.
 * This shall carry details about current version and the associated entity id with which
 * it can be associated.
 */

@JsonInclude(JsonInclude.Include.NON_NULL)
@Document(indexName = "gateway_{0}", typeName = "migrationinfos")
@JsonDeserialize(builder = MigrationInfo.Builder.class)
public class MigrationInfo implements GatewayEntity {

    @Id
    private final String id;
    private final String version;
    private final String associatedEntityId;
    /**
     * The reference is final, but getAttributes returns this same map, so callers can still change
     * its contents.
     */
    private final Map<String, Object> attributes = new HashMap<>();

    public MigrationInfo(String id, String associatedEntityId, String version, Map<String, Object> attributes) {
        this.associatedEntityId = associatedEntityId;
        this.version = version;
        // A null map leaves the attributes empty instead of failing.
        if (attributes != null) {
            this.attributes.putAll(attributes); //throws npe on null.
        }
        this.id = id;
    }


    public String getVersion() {
        return version;
    }

    public String getAssociatedEntityId() {
        return associatedEntityId;
    }

    public Map<String, Object> getAttributes() {
        return attributes;
    }

    @JsonIgnore
    public <T> T getAttribute(String key, Class<T> clazz) {
        // Returns null for a missing key and throws ClassCastException when the stored value is
        // not of the requested class, for example a stored Integer read as String.
        return clazz.cast(attributes.get(key));
    }

    @Override
    @JsonIgnore
    public String getEntityId() {
        return id;
    }

    @JsonPOJOBuilder
    public static class Builder {
        private String id;
        private String version;
        private String associatedEntityId;
        private Map<String, Object> attributes = new HashMap<>();

        /**
         * Copies only the map's entries, so attribute values are shared with the source instance.
         */
        public Builder(MigrationInfo info) {
            this.id = info.id;
            this.version = info.version;
            this.associatedEntityId = info.associatedEntityId;
            this.attributes.putAll(info.attributes);
        }

        public Builder() {
        }

        public Builder withId(String id) {
            this.id = id;
            return this;
        }

        public Builder withVersion(String version) {
            this.version = version;
            return this;
        }

        public Builder withAssociatedEntityId(String associatedEntityId) {
            this.associatedEntityId = associatedEntityId;
            return this;
        }

        /**
         * Merges into the attributes already present instead of replacing them. A null map is
         * ignored.
         */
        public Builder withAttributes(Map<String, Object> attributes) {
            if (attributes != null)
                this.attributes.putAll(attributes);
            return this;
        }

        /**
         * Overwrites any existing value for the same attribute name.
         */
        public Builder withAttribute(String attribute, Object value) {
            this.attributes.put(attribute, value);
            return this;
        }

        public MigrationInfo build() {
            // The generated id is stored in the builder, so calling build again on the same
            // builder reuses it instead of drawing a new UUID.
            if (id == null) {
                id = UUID.randomUUID().toString();
            }
            // The constructor copies the builder's map, so attributes added to the builder
            // afterwards do not reach this instance.
            return new MigrationInfo(id, associatedEntityId, version, attributes);
        }
    }
}
