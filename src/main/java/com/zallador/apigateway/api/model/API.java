package com.zallador.apigateway.api.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.zallador.apigateway.api.model.graphql.GraphQLAPI;
import com.zallador.apigateway.api.model.odata.ODataAPI;
import com.zallador.apigateway.api.model.rest.RestAPI;
import com.zallador.apigateway.api.model.rest.Tag;
import com.zallador.apigateway.api.model.soap.SOAPAPI;
import com.zallador.apigateway.api.model.websocket.WebsocketAPI;

import java.io.Serializable;
import java.util.List;
import java.util.Set;

/**
 * Represents a generic API. Supported API types are rest/odata/soap/websocket/graphql.
 *
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME,include = JsonTypeInfo.As.EXISTING_PROPERTY, property = "type")
@JsonSubTypes({@JsonSubTypes.Type(value = RestAPI.class, name = "rest"),
        @JsonSubTypes.Type(value = ODataAPI.class, name = "odata"),
        @JsonSubTypes.Type(value = SOAPAPI.class, name = "soap"),
        @JsonSubTypes.Type(value = WebsocketAPI.class, name = "websocket"),
        @JsonSubTypes.Type(value = GraphQLAPI.class, name = "graphql")})
public interface API extends ModelAcceptVisitor<ModelVisitor>, Serializable {

    /**
     * Returns the API Title.
     *
     * @return title of the API
     */
    String getTitle();

    /**
     * Returns the API description.
     *
     * @return description of the api
     */
    String getDescription();

    /**
     * Returns API namespaces in case of SOAP APIs else uri.
     *
     * @return String
     */
    Set<String> getUri();

    /**
     * Returns the version.
     *
     * @return version of the api
     */
    String getVersion();

    /**
     * Returns the type of the API (soap/rest/odata).
     *
     * @return type of this api
     */
    String getType();

    /**
     * Sorts the path operations.
     */
    void sortPathOperations();

    /**
     * gets the service registry display name .
     *
     * @return String
     */
    String getServiceRegistryDisplayName();

    /**
     * set the service registry display name.
     *
     * @param serviceRegistryDisplayName name
     */
    default void setServiceRegistryDisplayName(String serviceRegistryDisplayName) {
        //DO NOTHING
    }

    /**
     * sets the tags.
     *
     * @param tags list
     */
    void setTags(List<Tag> tags);

    /**
     * sets the api tags.
     *
     * @param apiTags list
     */
    void setApiTags(List<String> apiTags);

    /**
     * gets the api tags.
     *
     * @return list
     */
    List<String> getApiTags();

    /**
     * get the list of tag
     * @return list
     */
    List<Tag> getTags();

    /**
     * Retains the information like apiTags, tags over update of the operations.
     *
     * @param updatedAPI updated api
     * @param actualAPI  actual api
     * @param overwriteTags true if tags should be overwritten during the update
     */
    default void retainOperationsInfo(GatewayAPI updatedAPI, GatewayAPI actualAPI, boolean overwriteTags) {
        // When tags are to be overwritten, the updated definition keeps its own tags untouched.
        if (overwriteTags) {
            return;
        }
        // Both APIs must carry a definition, or the following calls throw NullPointerException.
        API overwritableApi = actualAPI.getApiDefinition();
        // This works on the definitions passed in, not on the API this method is called on.
        API updatedApiDef = updatedAPI.getApiDefinition();
        //retain operations level apitags, tags
        updatedApiDef.setApiTags(overwritableApi.getApiTags());
        // Both tag lists are replaced with the actual API's values, even when those are null.
        updatedApiDef.setTags(overwritableApi.getTags());
    }

    /**
     * Retains the operations information of the old API over the update.
     *
     * @param api    updated api
     * @param oldAPI old api
     */
    default void retainOperationsInfo(GatewayAPI api, GatewayAPI oldAPI) {
        //DO NOTHING
    }

    /**
     * Validates whether the scopes are valid or not.
     * @param scopes List of scopes
     */
    default void validateScopes(List<Scope> scopes) {
        //DO NOTHING
    }
}
