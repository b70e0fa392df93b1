/*
 * Declares the shared contract for request parameters and tells Jackson how to read and write
 * them. The in value selects the concrete class. Because in is an existing property marked
 * visible, it is also set on the object that Jackson builds. Null fields are left out of output,
 * and unknown input fields are ignored. Implementations carry location, name, description,
 * requirement, pattern, access, read-only flag and vendor extensions.
 */
package com.zallador.apigateway.api.model.rest;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.zallador.apigateway.api.model.rest.openapi.parameter.RefParameter;

import java.io.Serializable;
import java.util.Map;

/**
 * A request parameter of a REST resource or operation. Jackson picks the subtype from the in
 * property; a parameter with an unknown or no location is read as an OpenAPI 3 parameter.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.EXISTING_PROPERTY, property = "in", visible = true,
        defaultImpl = com.zallador.apigateway.api.model.rest.openapi.parameter.Parameter.class)
@JsonSubTypes({
        // Type ids match exactly, so "formData" reads as FormParameter but "formdata" falls back
        // to the default class. An in of "ref" selects RefParameter.
        @JsonSubTypes.Type(value = BodyParameter.class, name = "body"),
        @JsonSubTypes.Type(value = PathParameter.class, name = "path"),
        @JsonSubTypes.Type(value = QueryParameter.class, name = "query"),
        @JsonSubTypes.Type(value = HeaderParameter.class, name = "header"),
        @JsonSubTypes.Type(value = FormParameter.class, name = "formData"),
        @JsonSubTypes.Type(value = CookieParameter.class, name = "cookie"),
        @JsonSubTypes.Type(value = RefParameter.class, name = "ref")
})
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public interface Parameter extends Serializable {

    String getIn();

    void setIn(String in);

    String getAccess();

    void setAccess(String access);

    String getName();

    void setName(String name);

    String getDescription();

    void setDescription(String description);

    // Required is a primitive boolean here, so callers see false rather than null when it was
    // never set.
    boolean getRequired();

    void setRequired(boolean required);

    String getPattern();

    void setPattern(String pattern);

    Map<String, Object> getVendorExtensions();

    boolean isReadOnly();

    void setReadOnly(Boolean readOnly);
}
