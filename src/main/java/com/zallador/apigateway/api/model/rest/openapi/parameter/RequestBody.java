/*
 * Describes an OpenAPI request body: a description, the content for each media type, a required
 * flag and a $ref to a shared body. Each field has a plain setter and a fluent setter.
 */
package com.zallador.apigateway.api.model.rest.openapi.parameter;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.zallador.apigateway.api.model.rest.VendorExtensions;
import java.io.Serializable;
import java.util.Map;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class RequestBody extends VendorExtensions implements Serializable {
    private String description;
    /**
     * Keys are media types such as application/json. The map is stored as it is passed in.
     */
    private Map<String, MediaType> content;
    /**
     * This is a Boolean so that null can mean the flag was not given. Because of NON_NULL, the key
     * is then left out of the JSON.
     */
    private Boolean required;
    private String $ref;

    private static final long serialVersionUID = 1L;

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public RequestBody description(String description) {
        this.description = description;
        return this;
    }

    public Map<String, MediaType> getContent() {
        return content;
    }

    public void setContent(Map<String, MediaType> content) {
        this.content = content;
    }

    public RequestBody content(Map<String, MediaType> content) {
        this.content = content;
        return this;
    }

    public Boolean getRequired() {
        return required;
    }

    public void setRequired(Boolean required) {
        this.required = required;
    }

    public RequestBody required(Boolean required) {
        this.required = required;
        return this;
    }

    public String get$ref() {
        return $ref;
    }

    public void set$ref(String $ref) {
        this.$ref = $ref;
    }

    /**
     * Returns this, so calls chain as in new RequestBody().$ref(r).required(true).
     */
    public RequestBody $ref(String $ref) {
        this.$ref = $ref;
        return this;
    }
}
