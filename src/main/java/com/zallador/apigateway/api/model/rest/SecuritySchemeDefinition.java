/*
 * Common contract for security scheme definitions: type, description, vendor extensions, and an
 * optional descriptor of custom headers and query parameters.
 */
package com.zallador.apigateway.api.model.rest;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.util.Map;

/**
 * The type value picks one of the four classes and matches exactly. With no defaultImpl, a missing
 * or unlisted type fails deserialisation under default mapper settings.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.EXISTING_PROPERTY, property = "type", visible = true)
@JsonSubTypes({
        @JsonSubTypes.Type(value = BasicAuthDefinition.class, name = "basic"),
        @JsonSubTypes.Type(value = ApiKeyAuthDefinition.class, name = "apiKey"),
        @JsonSubTypes.Type(value = OAuth1Definition.class, name = "oauth1"),
        @JsonSubTypes.Type(value = OAuth2Definition.class, name = "oauth2")
})
public interface SecuritySchemeDefinition {

    String getType();

    void setType(String type);

    String getDescription();

    void setDescription(String description);

    Map getVendorExtensions();

    void setVendorExtension(String name, Object value);

    SecuritySchemeDescriptor getSecuritySchemeDescriptor();

    void setSecuritySchemeDescriptor(SecuritySchemeDescriptor describedBy);
}
