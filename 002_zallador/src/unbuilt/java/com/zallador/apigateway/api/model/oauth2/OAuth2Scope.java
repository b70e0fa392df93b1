/*
 * Models an OAuth2 scope entity with an optional nested ApiScope, where fields are set only in the
 * constructors. Jackson builds each scope through the nested Builder, whose with- methods collect
 * values and whose build() creates the object. ApiScope is built the same way through its own
 * Builder. The entity id, returned by getEntityId, falls back to the scope name when none is
 * given.
 */
package com.zallador.apigateway.api.model.oauth2;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;
import com.zallador.apigateway.api.model.GatewayEntity;
import com.zallador.apigateway.api.model.annotation.Document;
import com.zallador.apigateway.api.model.annotation.Id;

import java.util.ArrayList;
import java.util.List;

/**
 * Immutable OAuth2 scope, deserialized by Jackson through its {@link Builder}.
 */

@JsonIgnoreProperties(ignoreUnknown = true)
@Document(indexName = "gateway_{0}", typeName = "oauth2scopes")
@JsonDeserialize(builder = OAuth2Scope.Builder.class)
public class OAuth2Scope implements GatewayEntity {

    @Id
    private final String id;
    private final String name;
    private final String description;
    /**
     * Starts empty and is filled from the constructor argument, so the scope holds its own list,
     * not the caller's. A null argument leaves it empty.
     */
    private final List<String> values = new ArrayList<>();
    private final ApiScope apiScope;

    /**
     * Uses the name as the id too, so a scope named "read" gets the id "read".
     */
    public OAuth2Scope(String name, String description, List<String> values, ApiScope apiScope) {
        this(name, name, description, values, apiScope);
    }

    public OAuth2Scope(String id, String name, String description, List<String> values, ApiScope apiScope) {

        this.name = name;
        this.id = id;
        this.description = description;
        if (values != null) {
            this.values.addAll(values);
        }
        this.apiScope = apiScope;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public List<String> getValues() {
        return values;
    }

    public ApiScope getApiScope() {
        return apiScope;
    }


    /**
     * With Jackson's default builder naming, each JSON property maps to the with- method of the
     * same name, for example "description" to withDescription. build() runs after all properties
     * are read.
     */
    @JsonPOJOBuilder
    public static class Builder {
        private String id;
        private String name;
        private String description;
        private List<String> values = new ArrayList<>();
        private ApiScope apiScope;

        public Builder withId(String id) {
            this.id = id;
            return this;
        }
        public Builder withName(String name) {
            this.name = name;
            return this;
        }
        public Builder withDescription(String description) {
            this.description = description;
            return this;
        }
        /**
         * A null list is ignored and keeps any earlier values. A non-null list replaces the
         * earlier contents instead of adding to them.
         */
        public Builder withValues(List<String> values) {
            if (values != null) {
                this.values.clear();
                this.values.addAll(values);
            }
            return this;
        }
        public Builder withApiScope(ApiScope apiScope) {
            this.apiScope = apiScope;
            return this;
        }
        
        public OAuth2Scope build(){
            // A missing id falls back to the name: withName("read") with no withId call gives the
            // id "read".
            if (id == null) id = name;
            return new OAuth2Scope(id, name, description, values, apiScope);
        }
    }

    /**
     * JsonIgnore keeps this getter out of Jackson output, while GatewayEntity callers still get
     * the id here.
     */
    @Override
    @JsonIgnore
    public String getEntityId() {
        return id;
    }

    @JsonDeserialize(builder = ApiScope.Builder.class)
    public static class ApiScope {
        private final String name;
        private final String desc;
        private final String oAuth2ScopeName;

        public ApiScope(String name, String desc, String oAuth2ScopeName) {
            this.name = name;
            this.desc = desc;
            this.oAuth2ScopeName = oAuth2ScopeName;
        }

        public String getName() {
            return name;
        }

        public String getDesc() {
            return desc;
        }

        public String getoAuth2ScopeName() {
            return oAuth2ScopeName;
        }

        @JsonPOJOBuilder
        public static class Builder {
            private String name;
            private String desc;
            private String oAuth2ScopeName;

            public Builder withName(String name) {
                this.name = name;
                return this;
            }
            public Builder withDesc(String desc) {
                this.desc = desc;
                return this;
            }
            /**
             * With the "with" prefix removed, the bound JSON property is "oAuth2ScopeName", which
             * matches the field.
             */
            public Builder withoAuth2ScopeName(String oAuth2ScopeName) {
                this.oAuth2ScopeName = oAuth2ScopeName;
                return this;
            }
            public ApiScope build(){
                return new ApiScope(name, desc, oAuth2ScopeName);
            }
        }
    }
}
