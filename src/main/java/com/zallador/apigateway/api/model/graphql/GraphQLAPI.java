/*
 * Holds a GraphQL API in the gateway's API model: the parsed SDL definitions, the native endpoints
 * it is served from, tags and a service-registry display name. Title, description and version
 * always return null, and getUri is computed from the native endpoints rather than stored.
 * Endpoints can be added one at a time, and their list is created on the first add. Jackson omits
 * null fields when writing and ignores unknown properties when reading.
 */
package com.zallador.apigateway.api.model.graphql;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.zallador.apigateway.api.model.API;
import com.zallador.apigateway.api.model.ModelVisitor;
import com.zallador.apigateway.api.model.rest.Tag;

import io.swagger.annotations.ApiModelProperty;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Native GraphQL API content.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class GraphQLAPI implements API {

    private static final long serialVersionUID = -6277363839569777429L;

    /**
     * Returned by getType to mark this API kind.
     */
    private static final String TYPE = "graphql";

    /**
     * Hidden from the Swagger model docs, but still written by Jackson whenever it is non-null.
     */
    @ApiModelProperty(hidden = true)
    private String baseSchema;

    @ApiModelProperty("GraphQL SDL definitions")
    private GqlSDLDefinitions sdlDefinitions;

    @ApiModelProperty("Native endpoints")
    private List<NativeEndpoint> nativeEndpoints;
    @ApiModelProperty("A list of tags with additional metadata")
    private List<Tag> tags;
    @ApiModelProperty("A list of API level tags for API documentation control. Tags can be used for logical grouping of operations by resources or any other qualifier")
    private List<String> apiTags;
    @ApiModelProperty("The name of the API in service registry when the API is published to a service registry.")
    private String serviceRegistryDisplayName;

    public String getBaseSchema() {
        return baseSchema;
    }

    public void setBaseSchema(String baseSchema) {
        this.baseSchema = baseSchema;
    }

    public GqlSDLDefinitions getSdlDefinitions() {
        return sdlDefinitions;
    }

    public void setSdlDefinitions(GqlSDLDefinitions sdlDefinitions) {
        this.sdlDefinitions = sdlDefinitions;
    }

    public List<NativeEndpoint> getNativeEndpoints() {
        return nativeEndpoints;
    }

    public void setNativeEndpoints(List<NativeEndpoint> nativeEndpoints) {
        this.nativeEndpoints = nativeEndpoints;
    }

    /**
     * Creates the list on first use, so adding works on a freshly constructed instance. Duplicates
     * and null entries are appended as given.
     */
    public void addNativeEndpoint(NativeEndpoint nativeEndpoint) {
        if (nativeEndpoints == null) {
            nativeEndpoints = new ArrayList<>();
        }
        nativeEndpoints.add(nativeEndpoint);
    }

    /**
     * Wraps the URL in a new NativeEndpoint with only its URL set, then delegates to the other
     * overload.
     */
    public void addNativeEndpoint(String url) {
        final NativeEndpoint nativeEndpoint = new NativeEndpoint();
        nativeEndpoint.setUrl(url);
        addNativeEndpoint(nativeEndpoint);
    }

    @Override
    public String getTitle() {
        return null;
    }

    @Override
    public String getDescription() {
        return null;
    }

    /**
     * Marked JsonIgnore because the value is derived from nativeEndpoints, which are serialized on
     * their own.
     */
    @Override
    @JsonIgnore
    public Set<String> getUri() {
        // A LinkedHashSet keeps endpoint order and drops repeated URLs. For example, endpoints
        // with URLs a, b, a give the set [a, b].
        final Set<String> nativeUris = new LinkedHashSet<>();
        final List<NativeEndpoint> nativeEndpointz = getNativeEndpoints();
        // With no endpoints, the method returns the immutable empty set, and adding to it throws.
        // Otherwise it returns a new mutable set.
        if (nativeEndpointz == null || nativeEndpointz.isEmpty()) {
            return Collections.emptySet();
        }
        // An endpoint whose URL is null contributes a single null element, since LinkedHashSet
        // accepts null.
        nativeEndpointz.forEach(nativeEndpoint -> nativeUris.add(nativeEndpoint.getUrl()));
        return nativeUris;
    }

    @Override
    public String getVersion() {
        return null;
    }

    @Override
    public String getType() {
        return TYPE;
    }

    @Override
    public void setTags(List<Tag> tags) {
        this.tags = tags;
    }

    @Override
    public List<Tag> getTags() {
        return tags;
    }

    @Override
    public void setApiTags(List<String> apiTags) {
        this.apiTags = apiTags;
    }

    @Override
    public List<String> getApiTags() {
        return apiTags;
    }

    /**
     * Left empty, so calling it has no effect on this model.
     */
    @Override
    public void sortPathOperations() {
    }

    @Override
    public String getServiceRegistryDisplayName() {
        return this.serviceRegistryDisplayName;
    }

    @Override
    public void setServiceRegistryDisplayName(String serviceRegistryDisplayName) {
        this.serviceRegistryDisplayName = serviceRegistryDisplayName;
    }

    /**
     * Left empty, so the visitor is never called for this API and no exception is thrown.
     */
    @Override
    public void accept(ModelVisitor v) throws Exception {
    }

    @Override
    public String toString() {
        return "GraphQLAPI{" + "baseSchema='" + baseSchema + '\'' + ", sdlDefinitions=" + sdlDefinitions + ", nativeEndpoints=" + nativeEndpoints + ", tags=" + tags + ", apiTags=" + apiTags + ", serviceRegistryDisplayName='" + serviceRegistryDisplayName + '\'' + '}';
    }
}
