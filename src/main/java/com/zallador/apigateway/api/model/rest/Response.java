/*
 * Holds one operation response in both Swagger 2 and OpenAPI 3 shape, plus an optional $ref. The
 * add methods create LinkedHashMaps lazily, so insertion order carries into output.
 * fetchHeadersAsMap turns the Swagger 2 headers into typed Property values through a fresh
 * ObjectMapper. resolveResponse swaps a component reference for the response it names in the given
 * Components. Null fields are omitted when written; unlike Path, the class has no ignore-unknown
 * annotation, so unknown input fields follow the mapper's own setting.
 */
package com.zallador.apigateway.api.model.rest;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.zallador.apigateway.api.model.rest.openapi.Components;
import com.zallador.apigateway.api.model.rest.openapi.component.Header;
import com.zallador.apigateway.api.model.rest.openapi.component.Link;
import com.zallador.apigateway.api.model.rest.openapi.parameter.MediaType;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A response of an operation. Swagger 2 responses use schema and headers (properties); OpenAPI 3
 * responses use content, headersV3 and links.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class Response extends VendorExtensions implements Serializable {
    private static final long serialVersionUID = 1L;
    private static final String RESPONSE_REF_PREFIX = "#/components/responses/";

    private String description;
    /**
     * Swagger 2 schema keyed by name; addSchema fills it in insertion order.
     */
    private Map<String, Property> schema;
    private Map<String, Object> examples;
    private Map<String, Property> headers;
    private Map<String, MediaType> content;
    /**
     * OpenAPI 3 headers, stored apart from the Swagger 2 headers field; this class does not keep
     * the two in step.
     */
    private Map<String, Header> headersV3;
    private Map<String, Link> links;
    @JsonProperty("$ref")
    private String $ref;

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Map<String, Property> getSchema() {
        return schema;
    }

    public void setSchema(Map<String, Property> schema) {
        this.schema = schema;
    }

    /**
     * The map is created on first use; a repeated key replaces the earlier property.
     */
    public void addSchema(String key, Property property) {
        if (schema == null) {
            schema = new LinkedHashMap<>();
        }
        schema.put(key, property);
    }

    public Map<String, Object> getExamples() {
        return examples;
    }

    public void setExamples(Map<String, Object> examples) {
        this.examples = examples;
    }

    /**
     * Examples are keyed by media type; a repeated media type replaces the earlier value.
     */
    public void addExample(String mediaType, Object example) {
        if (examples == null) {
            examples = new LinkedHashMap<>();
        }
        examples.put(mediaType, example);
    }

    public Map<String, Property> getHeaders() {
        return headers;
    }

    public void setHeaders(Map<String, Property> headers) {
        this.headers = headers;
    }

    public void addHeader(String name, Property property) {
        if (headers == null) {
            headers = new LinkedHashMap<>();
        }
        headers.put(name, property);
    }

    /**
     * The Swagger 2 headers with every value typed as a Property (stored values that are still
     * plain maps are converted). Null when there are none.
     */
    public Map<String, Property> fetchHeadersAsMap() {
        if (headers == null || headers.isEmpty()) {
            return null;
        }
        // A new mapper on each call, set to skip unknown fields, so header maps carrying extra
        // keys still convert instead of failing.
        ObjectMapper mapper = new ObjectMapper();
        mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        Map<String, Property> result = new LinkedHashMap<>();
        for (Map.Entry<String, ? extends Object> entry : headers.entrySet()) {
            Object value = entry.getValue();
            // Property values and nulls pass through unchanged. A map such as {"type":"string"} is
            // converted and, through Property's type mapping, becomes a StringProperty; a map with
            // no type becomes a RefProperty.
            result.put(entry.getKey(), value instanceof Property || value == null ? (Property) value
                    : mapper.convertValue(value, Property.class));
        }
        return result;
    }

    public Map<String, MediaType> getContent() {
        return content;
    }

    public void setContent(Map<String, MediaType> content) {
        this.content = content;
    }

    public Map<String, Header> getHeadersV3() {
        return headersV3;
    }

    public void setHeadersV3(Map<String, Header> headersV3) {
        this.headersV3 = headersV3;
    }

    public Map<String, Link> getLinks() {
        return links;
    }

    public void setLinks(Map<String, Link> links) {
        this.links = links;
    }

    @JsonProperty("$ref")
    public String get$ref() {
        return $ref;
    }

    @JsonProperty("$ref")
    public void set$ref(String $ref) {
        this.$ref = $ref;
    }

    /**
     * Follows a "#/components/responses/..." reference; a response without one is returned as
     * it is, and an unknown reference gives null.
     */
    @JsonIgnore
    public Response resolveResponse(Components components) {
        // A $ref in any other form, such as "#/definitions/X", or a null Components returns this
        // response unchanged rather than null.
        if ($ref == null || !$ref.startsWith(RESPONSE_REF_PREFIX) || components == null) {
            return this;
        }
        Map<String, Response> responses = components.getResponses();
        // Trace: "#/components/responses/NotFound" has the prefix's length cut off and looks up
        // "NotFound". A Components with no responses map also yields null.
        return responses == null ? null : responses.get($ref.substring(RESPONSE_REF_PREFIX.length()));
    }
}
