/*
 * Models one resource path: up to eight operations, each in its own field, plus shared parameters,
 * security, request body, servers, descriptive text, a $ref, and the gateway's enabled flag,
 * scopes and tags. fetchOperationMap is the hub: getOperation and isEmpty rebuild it on every
 * call, while setOperation writes the matching field directly. Typed parameter reads go through
 * ParameterLists.filter, which accepts entries still held as plain maps. Jackson leaves null
 * fields out of output and ignores unknown input fields.
 */
package com.zallador.apigateway.api.model.rest;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.zallador.apigateway.api.model.rest.openapi.Server;
import com.zallador.apigateway.api.model.rest.openapi.parameter.RequestBody;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A resource path with its operations, keyed by lower-case HTTP method, and the gateway's own
 * state (enabled, display name, scopes).
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class Path extends VendorExtensions implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * One field per HTTP method. fetchOperationMap and setOperation are the only code here that
     * reaches them by method name.
     */
    private Operation get;
    private Operation put;
    private Operation post;
    private Operation delete;
    private Operation patch;
    private Operation head;
    private Operation options;
    private Operation trace;
    /**
     * getParameters(String) and removeParameters read this list through ParameterLists.filter,
     * which converts plain-map entries. getParameters() returns the list exactly as stored.
     */
    private List<Parameter> parameters;
    private List<SecurityRequirement> security;
    private RequestBody requestBody;
    private List<Server> servers;
    private String displayName;
    private String summary;
    private String description;
    @JsonProperty("$ref")
    private String $ref;
    /**
     * Starts as TRUE for new and deserialised paths, so JSON that omits enabled keeps it TRUE. An
     * explicit null in JSON goes through the setter and stores null.
     */
    private Boolean enabled = Boolean.TRUE;
    private List<String> scopes;
    private List<String> tags;

    public Operation getGet() {
        return get;
    }

    public void setGet(Operation get) {
        this.get = get;
    }

    public Operation getPut() {
        return put;
    }

    public void setPut(Operation put) {
        this.put = put;
    }

    public Operation getPost() {
        return post;
    }

    public void setPost(Operation post) {
        this.post = post;
    }

    public Operation getDelete() {
        return delete;
    }

    public void setDelete(Operation delete) {
        this.delete = delete;
    }

    public Operation getPatch() {
        return patch;
    }

    public void setPatch(Operation patch) {
        this.patch = patch;
    }

    public Operation getHead() {
        return head;
    }

    public void setHead(Operation head) {
        this.head = head;
    }

    public Operation getOptions() {
        return options;
    }

    public void setOptions(Operation options) {
        this.options = options;
    }

    public Operation getTrace() {
        return trace;
    }

    public void setTrace(Operation trace) {
        this.trace = trace;
    }

    /**
     * The operations that are set, keyed by lower-case method name ("get", "put", ...), in a fixed
     * order. A new map on every call.
     */
    public Map<String, Operation> fetchOperationMap() {
        // LinkedHashMap keeps the order of the calls below (get, put, post, delete, patch, head,
        // options, trace), and callers iterate in that order.
        Map<String, Operation> result = new LinkedHashMap<>();
        putIfSet(result, "get", get);
        putIfSet(result, "put", put);
        putIfSet(result, "post", post);
        putIfSet(result, "delete", delete);
        putIfSet(result, "patch", patch);
        putIfSet(result, "head", head);
        putIfSet(result, "options", options);
        putIfSet(result, "trace", trace);
        return result;
    }

    private static void putIfSet(Map<String, Operation> map, String method, Operation operation) {
        if (operation != null) {
            map.put(method, operation);
        }
    }

    /**
     * The operation of the given HTTP method, in any case; null when it is not set or unknown.
     */
    public Operation getOperation(String method) {
        // Locale.ENGLISH keeps case folding independent of the default locale, so "GET" and "Get"
        // both find "get". A null method returns null before any lowercasing.
        return method == null ? null : fetchOperationMap().get(method.toLowerCase(java.util.Locale.ENGLISH));
    }

    /**
     * Sets the operation of the given HTTP method, in any case; an unknown method is ignored.
     */
    public void setOperation(String method, Operation operation) {
        // Unlike getOperation, a null method throws NullPointerException here. Passing a null
        // operation clears that method's field.
        switch (method.toLowerCase(java.util.Locale.ENGLISH)) {
            case "get":
                get = operation;
                break;
            case "put":
                put = operation;
                break;
            case "post":
                post = operation;
                break;
            case "delete":
                delete = operation;
                break;
            case "patch":
                patch = operation;
                break;
            case "head":
                head = operation;
                break;
            case "options":
                options = operation;
                break;
            case "trace":
                trace = operation;
                break;
            default:
                break;
        }
    }

    @JsonIgnore
    public boolean isEmpty() {
        // True when no method has an operation, even if parameters or other fields are set.
        // JsonIgnore keeps it out of the JSON.
        return fetchOperationMap().isEmpty();
    }

    public List<Parameter> getParameters() {
        return parameters;
    }

    /**
     * The parameters at the given location, or all of them for null; entries that are still plain
     * maps are converted. Never null.
     */
    @JsonIgnore
    public <T extends Parameter> List<T> getParameters(String in) {
        return ParameterLists.filter(parameters, in);
    }

    @SuppressWarnings("unchecked")
    public void setParameters(List<? extends Parameter> parameters) {
        // The given list is stored as is, not copied, so later changes to it show in this path,
        // and addParameter appends to that same list.
        this.parameters = (List<Parameter>) parameters;
    }

    public void addParameter(Parameter parameter) {
        if (parameters == null) {
            // The list is made on the first add, so parameters stays null for a path that never
            // gets one.
            parameters = new ArrayList<>();
        }
        parameters.add(parameter);
    }

    public void addParameters(java.util.Collection<? extends Parameter> toAdd) {
        if (toAdd == null) {
            return;
        }
        for (Parameter parameter : toAdd) {
            addParameter(parameter);
        }
    }

    /**
     * Removes the parameters whose location is one of the given ones (e.g. "body", "formData").
     */
    public void removeParameters(List<String> ins) {
        if (parameters == null || ins == null) {
            return;
        }
        // Rebuilding the list converts map entries before getIn is read and drops null entries.
        // Removal then runs on the new list, leaving the caller's original list untouched.
        // Example: ins ["body"] applied to [query q, body b] leaves [q].
        parameters = ParameterLists.filter(parameters, null);
        parameters.removeIf(parameter -> ins.contains(parameter.getIn()));
    }

    public RequestBody getRequestBody() {
        return requestBody;
    }

    public void setRequestBody(RequestBody requestBody) {
        this.requestBody = requestBody;
    }

    public List<SecurityRequirement> getSecurity() {
        return security;
    }

    public void setSecurity(List<SecurityRequirement> security) {
        this.security = security;
    }

    public List<Server> getServers() {
        return servers;
    }

    public void setServers(List<Server> servers) {
        this.servers = servers;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getSummary() {
        return summary;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    @JsonProperty("$ref")
    public String get$ref() {
        return $ref;
    }

    @JsonProperty("$ref")
    public void set$ref(String $ref) {
        this.$ref = $ref;
    }

    public Boolean getEnabled() {
        return enabled;
    }

    public void setEnabled(Boolean enabled) {
        this.enabled = enabled;
    }

    public List<String> getScopes() {
        return scopes;
    }

    public void setScopes(List<String> scopes) {
        this.scopes = scopes;
    }

    public List<String> getTags() {
        return tags;
    }

    public void setTags(List<String> tags) {
        this.tags = tags;
    }
}
