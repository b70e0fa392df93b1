/*
 * Models a saved search with an id, name, description, a list of type names, a list of key-value
 * scope entries and a condition string, and exposes its id to GatewayEntity through getEntityId.
 * Jackson reads it only through the nested Builder: JSON keys are matched to its with-methods, and
 * build passes the collected values to the six-argument constructor. The class has no setters, so
 * after build its state changes only through the lists it shares with whoever supplied them.
 */
package com.zallador.apigateway.api.model.searchQuery;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;
import com.zallador.apigateway.api.model.GatewayEntity;
import com.zallador.apigateway.api.model.annotation.Document;
import com.zallador.apigateway.api.model.annotation.Id;
import com.zallador.apigateway.api.model.stage.KeyValuePair;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * When the object is written as JSON, properties whose value is null are left out.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@Document(indexName = "gateway_{0}", typeName = "searchQuery")
@JsonDeserialize(builder = SearchQuery.Builder.class)
public class SearchQuery implements Serializable, GatewayEntity {

    public static final String SEARCH_QUERY_ID = "searchQuery";

    /**
     * Both lists are stored by reference, so later changes to the caller's lists show through this
     * object.
     */
    public SearchQuery(String id, String name, String description, List<String> searchTypes, List<KeyValuePair> searchScope, String condition) {
        this.id = id;
        this.name = name;
        this.description = description;
        this.searchTypes = searchTypes;
        this.searchScope = searchScope;
        this.condition = condition;
    }

    @Id
    private String id;

    private String name;

    private String description;

    /**
     * Named types in JSON; withSearchTypes in the builder carries the same name so that reading a
     * query maps the key back.
     */
    @JsonProperty("types")
    private List<String> searchTypes;

    @JsonProperty("scope")
    private List<KeyValuePair> searchScope;

    private String condition;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    /**
     * A null list gives a new empty list on each call, so items added to that result are not kept.
     * A non-null list is returned itself, so changes to it do change this object.
     */
    public List<String> getSearchTypes() {
        if(searchTypes == null) {
            return new ArrayList<>();
        }
        return searchTypes;
    }

    public List<KeyValuePair> getSearchScope() {
        if(searchScope == null) {
            return new ArrayList<>();
        }
        return searchScope;
    }

    public String getCondition() {
        return condition;
    }

    /**
     * Returns the same value as getId and is ignored by Jackson, so it adds no second property to
     * the JSON.
     */
    @JsonIgnore
    public String getEntityId() {
        return id;
    }

    /**
     * Jackson's default with prefix maps JSON keys to these methods, for example name to withName
     * and id to withId; types and scope need the explicit names below.
     */
    @JsonPOJOBuilder
    public static class Builder {
        String id;
        String name;
        String description;
        private List<String> searchTypes;
        private List<KeyValuePair> searchScope;
        private String condition;

        public Builder() {

        }

        public Builder withName(String name) {
            this.name = name;
            return this;
        }

        public Builder withDescription(String description) {
            this.description = description;
            return this;
        }

        @JsonProperty("types")
        public Builder withSearchTypes(List<String> searchTypes) {
            this.searchTypes = searchTypes;
            return this;
        }

        @JsonProperty("scope")
        public Builder withSearchScope(List<KeyValuePair> searchScope) {
            this.searchScope = searchScope;
            return this;
        }

        public Builder withCondition(String condition) {
            this.condition = condition;
            return this;
        }

        public Builder withId(String id) {
            this.id = id;
            return this;
        }

        /**
         * Fields never set stay null, and the list getters then return empty lists.
         */
        public SearchQuery build() {
            return new SearchQuery(id, name, description, searchTypes, searchScope, condition);
        }
    }

}
