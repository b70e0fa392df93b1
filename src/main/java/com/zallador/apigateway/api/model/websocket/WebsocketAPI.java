/*
 * Describes a websocket API as one kind of API. It holds native URIs, subprotocols, tags, external
 * docs, sample message frames and named parameters. The add methods create their collection on
 * first use, and several API methods return null or do nothing here. Null fields are left out of
 * the JSON, so those null getters add nothing to the output.
 */
package com.zallador.apigateway.api.model.websocket;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.zallador.apigateway.api.model.API;
import com.zallador.apigateway.api.model.GatewayAPI;
import com.zallador.apigateway.api.model.ModelVisitor;
import com.zallador.apigateway.api.model.rest.AbstractParameter;
import com.zallador.apigateway.api.model.rest.ExternalDocs;
import com.zallador.apigateway.api.model.rest.Parameter;
import com.zallador.apigateway.api.model.rest.Tag;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

@JsonInclude(value = JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class WebsocketAPI implements API {

    private static final long serialVersionUID = 8045076469242583722L;

    /**
     * Has no setter, so every instance reports "websocket" as its type.
     */
    private String type = "websocket";
    private Set<String> nativeUri;
    private List<String> supportedSubProtocols;
    private List<Tag> tags;
    private List<ExternalDocs> externalDocs;
    private List<MessageFrame> messages;
    private Map<String, AbstractParameter> parameters;
    private List<String> apiTags;

    /**
     * Returns null, so with NON_NULL inclusion no title appears in the JSON.
     */
    @Override
    public String getTitle() {
        return null;
    }

    @Override
    public String getDescription() {
        return null;
    }

    public void setNativeUri(Set<String> nativeUri) {
        this.nativeUri = nativeUri;
    }

    /**
     * Returns the same set as getNativeUri, so bean serialization writes it under both "uri" and
     * "nativeUri".
     */
    public Set<String> getUri() {
        return nativeUri;
    }

    public Set<String> getNativeUri() {
        return nativeUri;
    }

    @Override
    public List<Tag> getTags() {
        return tags;
    }

    @Override
    public List<String> getApiTags() {
        return apiTags;
    }

    @Override
    public void setApiTags(List<String> apiTags) {
        this.apiTags = apiTags;
    }

    public List<String> getSupportedSubProtocols() {
        return supportedSubProtocols;
    }

    public void setSupportedSubProtocols(List<String> supportedSubProtocols) {
        this.supportedSubProtocols = supportedSubProtocols;
    }

    @Override
    public void setTags(List<Tag> tags) {
        this.tags = tags;
    }

    public List<MessageFrame> getMessages() {
        return messages;
    }

    public void setMessages(List<MessageFrame> messages) {
        this.messages = messages;
    }

    public List<ExternalDocs> getExternalDocs() {
        return this.externalDocs;
    }

    public void setExternalDocs(List<ExternalDocs> value) {
        this.externalDocs = value;
    }

    /**
     * When externalDocs is null, the first call creates the list before adding.
     */
    public void addExternalDocs(ExternalDocs value) {
        if (externalDocs == null) {
            externalDocs = new ArrayList();
        }
        externalDocs.add(value);
    }

    public Map<String, AbstractParameter> getParameters() {
        return parameters;
    }

    public void setParameters(Map<String, AbstractParameter> parameters) {
        this.parameters = parameters;
    }

    /**
     * Returns null both when no map exists and when the key is absent. Declaring Parameter as the
     * return type requires AbstractParameter to be a Parameter.
     */
    public Parameter getParameter(String parameter) {
        if (parameters == null) {
            return null;
        } else {
            return parameters.get(parameter);
        }
    }

    /**
     * Creates the map on first use. A duplicate key replaces the earlier parameter.
     */
    public void addParameter(String key, AbstractParameter parameter) {
        if (parameters == null) {
            parameters = new HashMap();
        }
        parameters.put(key, parameter);
    }

    @Override
    public String getVersion() {
        return null;
    }

    public String getType() {
        return type;
    }

    /**
     * Double dispatch: the visitor's visit overload for this type runs, and any exception it
     * throws propagates to the caller.
     */
    public void accept(ModelVisitor v) throws Exception {
        v.visit(this);
    }

    /**
     * Does nothing, so nothing is carried over from the existing API for this type.
     */
    @Override
    public void retainOperationsInfo(GatewayAPI gatewayAPI, GatewayAPI existingAPI, boolean overwriteDisplayProperties) {

    }

    /**
     * Does nothing for this type.
     */
    @Override
    public void sortPathOperations() {

    }

    /**
     * Returns null, so no service registry display name is given.
     */
    @Override
    public String getServiceRegistryDisplayName() {
        return null;
    }
}
