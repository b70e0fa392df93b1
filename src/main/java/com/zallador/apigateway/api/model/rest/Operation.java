/*
 * Represents one operation of an API path for JSON mapping, holding the Swagger 2 and OpenAPI 3
 * description fields next to gateway settings and mock setup. Null fields are left out of the
 * written JSON, and unknown keys are ignored on reading. Collections are created lazily by the add
 * methods, some of which skip duplicates. Typed access to responses goes through
 * getResponses(true), which rebuilds entries that are not Response objects. The mock helpers
 * either match request conditions or pick the lowest 2xx status code.
 */
package com.zallador.apigateway.api.model.rest;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.zallador.apigateway.api.model.mock.MockedConditionsBasedCustomResponse;
import com.zallador.apigateway.api.model.mock.MockedResponse;
import com.zallador.apigateway.api.model.rest.openapi.Server;
import com.zallador.apigateway.api.model.rest.openapi.component.Callback;
import com.zallador.apigateway.api.model.rest.openapi.parameter.RequestBody;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One HTTP method of a resource path, with the gateway's own state (enabled, scopes and mocked
 * responses) beside the Swagger/OpenAPI description.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class Operation extends VendorExtensions implements Serializable {
    private static final long serialVersionUID = 1L;

    private List<String> tags;
    private String summary;
    private String description;
    private String operationId;
    private List<String> schemes;
    private List<String> consumes;
    private List<String> produces;
    private List<Parameter> parameters;
    private Map<String, Response> responses;
    private List<SecurityRequirement> security;
    private ExternalDocs externalDocs;
    private Boolean deprecated;
    /**
     * Starts as TRUE, so a new operation, or one read from JSON without an "enabled" key, counts
     * as enabled. setEnabled(null) clears it, and the key is then left out of the JSON.
     */
    private Boolean enabled = Boolean.TRUE;
    private List<String> scopes;
    /**
     * Keyed by status code, as addMockedResponse and getDefaultStatusCode treat the keys.
     */
    private Map<String, MockedResponse> mockedResponses;
    /**
     * Order matters: getConditionBasedCustomResponse returns the first entry that yields a
     * response.
     */
    private List<MockedConditionsBasedCustomResponse> mockedConditionsBasedCustomResponsesList;
    private RequestBody requestBody;
    private Map<String, Callback> callbacks;
    private List<Server> servers;

    public List<String> getTags() {
        return tags;
    }

    public void setTags(List<String> tags) {
        this.tags = tags;
    }

    public void addTag(String tag) {
        if (tags == null) {
            tags = new ArrayList<>();
        }
        // Duplicates are skipped, so adding the same tag twice leaves one entry. addConsumes and
        // addProduces follow the same rule, while addParameter and addSecurity append every time.
        if (!tags.contains(tag)) {
            tags.add(tag);
        }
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

    public String getOperationId() {
        return operationId;
    }

    public void setOperationId(String operationId) {
        this.operationId = operationId;
    }

    public List<String> getSchemes() {
        return schemes;
    }

    public void setSchemes(List<String> schemes) {
        this.schemes = schemes;
    }

    public List<String> getConsumes() {
        return consumes;
    }

    public void setConsumes(List<String> consumes) {
        this.consumes = consumes;
    }

    public void addConsumes(String mediaType) {
        if (consumes == null) {
            consumes = new ArrayList<>();
        }
        if (!consumes.contains(mediaType)) {
            consumes.add(mediaType);
        }
    }

    public List<String> getProduces() {
        return produces;
    }

    public void setProduces(List<String> produces) {
        this.produces = produces;
    }

    public void addProduces(String mediaType) {
        if (produces == null) {
            produces = new ArrayList<>();
        }
        if (!produces.contains(mediaType)) {
            produces.add(mediaType);
        }
    }

    public List<Parameter> getParameters() {
        return parameters;
    }

    /**
     * The parameters at the given location ("query", "body", ...), or all of them for null. Stored
     * entries that are still plain maps are converted to their parameter type. Never null.
     */
    @JsonIgnore
    public <T extends Parameter> List<T> getParameters(String in) {
        return ParameterLists.filter(parameters, in);
    }

    @SuppressWarnings("unchecked")
    public void setParameters(List<? extends Parameter> parameters) {
        // The cast does not copy, so the operation keeps the caller's list and later addParameter
        // calls add to that same list.
        this.parameters = (List<Parameter>) parameters;
    }

    public void addParameter(Parameter parameter) {
        if (parameters == null) {
            parameters = new ArrayList<>();
        }
        parameters.add(parameter);
    }

    public void addParameters(Collection<? extends Parameter> toAdd) {
        if (toAdd == null) {
            return;
        }
        // Each element goes through addParameter, so the list is created when it is still null; a
        // null collection is a no-op.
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
        // The stored list is replaced by what ParameterLists.filter returns for no location. The
        // iterator below then removes matches from that list, so the stored list is the filtered
        // one afterwards.
        parameters = ParameterLists.filter(parameters, null);
        for (Iterator<Parameter> it = parameters.iterator(); it.hasNext();) {
            Parameter parameter = it.next();
            // Null entries are kept. A parameter is removed when its location equals one of the
            // given strings exactly, since List.contains uses equals.
            if (parameter != null && ins.contains(parameter.getIn())) {
                it.remove();
            }
        }
    }

    /**
     * Declares IOException like the converting variant, as its callers expect.
     */
    public Map<String, Response> getResponses() throws IOException {
        return responses;
    }

    /**
     * The responses with every value typed as a Response (stored values that are still plain maps
     * are converted when convert is true). Never null.
     */
    @JsonIgnore
    public Map<String, Response> getResponses(boolean convert) throws IOException {
        // A new map is built on each call, so callers can change the result without affecting the
        // stored responses. The LinkedHashMap keeps the order in which the stored map yields its
        // keys.
        Map<String, Response> result = new LinkedHashMap<>();
        if (responses == null) {
            return result;
        }
        // A fresh mapper is configured on every call. Turning off FAIL_ON_UNKNOWN_PROPERTIES lets
        // a map with keys that Response does not know still convert, with those keys dropped.
        ObjectMapper mapper = new ObjectMapper();
        mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        for (Map.Entry<String, ? extends Object> entry : responses.entrySet()) {
            Object value = entry.getValue();
            if (convert && value != null && !(value instanceof Response)) {
                // The value is written to a JSON string and read back, so a map is converted by
                // Response's own JSON mapping. A Jackson processing failure surfaces as the
                // declared IOException.
                value = mapper.readValue(mapper.writeValueAsString(value), Response.class);
            }
            result.put(entry.getKey(), (Response) value);
        }
        return result;
    }

    /**
     * The response of the given status code, typed (a stored plain map is converted); null when
     * there is none.
     */
    @JsonIgnore
    public Response getResponse(String statusCode) throws IOException {
        // Converts every stored response on each call just to look up one key, so a failure in any
        // entry fails this lookup too.
        return getResponses(true).get(statusCode);
    }

    public void setResponses(Map<String, Response> responses) {
        this.responses = responses;
    }

    public void addResponse(String key, Response response) {
        if (responses == null) {
            responses = new LinkedHashMap<>();
        }
        // Adding an existing status code replaces its response.
        responses.put(key, response);
    }

    public List<SecurityRequirement> getSecurity() {
        return security;
    }

    public void setSecurity(List<SecurityRequirement> security) {
        this.security = security;
    }

    public void addSecurity(SecurityRequirement requirement) {
        if (security == null) {
            security = new ArrayList<>();
        }
        security.add(requirement);
    }

    public ExternalDocs getExternalDocs() {
        return externalDocs;
    }

    public void setExternalDocs(ExternalDocs externalDocs) {
        this.externalDocs = externalDocs;
    }

    public Boolean getDeprecated() {
        return deprecated;
    }

    @JsonIgnore
    public boolean isDeprecated() {
        // Null counts as not deprecated. Jackson ignores this method, so only getDeprecated's
        // nullable value is written.
        return Boolean.TRUE.equals(deprecated);
    }

    public void setDeprecated(Boolean deprecated) {
        this.deprecated = deprecated;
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

    public Map<String, MockedResponse> getMockedResponses() {
        return mockedResponses;
    }

    public void setMockedResponses(Map<String, MockedResponse> mockedResponses) {
        this.mockedResponses = mockedResponses;
    }

    public void addMockedResponse(String statusCode, MockedResponse mockedResponse) {
        if (mockedResponses == null) {
            mockedResponses = new LinkedHashMap<>();
        }
        mockedResponses.put(statusCode, mockedResponse);
    }

    /**
     * The status code answered by the mock when the caller asks for none: the lowest 2xx code
     * among the mocked responses, else the lowest 2xx code among the responses; null when there
     * is none.
     */
    @JsonIgnore
    public String getDefaultStatusCode() {
        // Mocked responses win. The documented responses are consulted only when no mocked key is
        // a 2xx code. Example: mocked {"404"} and responses {"201", "200"} give "200".
        String code = lowestSuccessCode(mockedResponses == null ? null : mockedResponses.keySet());
        return code != null ? code : lowestSuccessCode(responses == null ? null : responses.keySet());
    }

    private static String lowestSuccessCode(Collection<String> codes) {
        String result = null;
        if (codes != null) {
            for (String code : codes) {
                // Only three-character codes starting with "2" count, and they are compared as
                // strings, which for three digits matches numeric order. From {"204", "200",
                // "404", "2"} the result is "200".
                if (code != null && code.length() == 3 && code.startsWith("2")
                        && (result == null || code.compareTo(result) < 0)) {
                    result = code;
                }
            }
        }
        return result;
    }

    /**
     * The mocked response of the first condition-based custom response whose conditions all match
     * the request; null when none matches.
     */
    @JsonIgnore
    public MockedResponse getConditionBasedCustomResponse(Map<String, String> httpHeaders, Map<String, String> queryParams,
            String requestBody) {
        if (mockedConditionsBasedCustomResponsesList == null) {
            return null;
        }
        // Entries are tried in list order and the first non-null result wins, so an earlier entry
        // hides later ones that would also match.
        for (MockedConditionsBasedCustomResponse each : mockedConditionsBasedCustomResponsesList) {
            MockedResponse response = each.getConditionMatchedResponse(httpHeaders, queryParams, requestBody);
            if (response != null) {
                return response;
            }
        }
        return null;
    }

    public List<MockedConditionsBasedCustomResponse> getMockedConditionsBasedCustomResponsesList() {
        return mockedConditionsBasedCustomResponsesList;
    }

    public void setMockedConditionsBasedCustomResponsesList(List<MockedConditionsBasedCustomResponse> list) {
        this.mockedConditionsBasedCustomResponsesList = list;
    }

    public RequestBody getRequestBody() {
        return requestBody;
    }

    public void setRequestBody(RequestBody requestBody) {
        this.requestBody = requestBody;
    }

    public Map<String, Callback> getCallbacks() {
        return callbacks;
    }

    public void setCallbacks(Map<String, Callback> callbacks) {
        this.callbacks = callbacks;
    }

    public List<Server> getServers() {
        return servers;
    }

    public void setServers(List<Server> servers) {
        this.servers = servers;
    }
}
