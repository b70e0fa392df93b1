/*
 * Common interface for schema models, and the place where Jackson learns which concrete class to
 * build from JSON.
 */
package com.zallador.apigateway.api.model.rest;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.io.Serializable;
import java.util.Map;

/**
 * Jackson reads the existing "type" field to choose the class and, because the field is visible,
 * also sets it on the result. For example, "array" gives ArrayModel, "object" or "integer" gives
 * ModelImpl, and "composed" gives ComposedModel. A missing or unlisted type falls back to
 * RefModel.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.EXISTING_PROPERTY, property = "type", visible = true, defaultImpl = RefModel.class)
@JsonSubTypes({
        @JsonSubTypes.Type(value = ArrayModel.class, name = "array"),
        @JsonSubTypes.Type(value = ModelImpl.class, name = "string"),
        @JsonSubTypes.Type(value = ModelImpl.class, name = "object"),
        @JsonSubTypes.Type(value = ModelImpl.class, name = "number"),
        @JsonSubTypes.Type(value = ModelImpl.class, name = "boolean"),
        @JsonSubTypes.Type(value = ModelImpl.class, name = "integer"),
        @JsonSubTypes.Type(value = RefModel.class, name = "ref"),
        @JsonSubTypes.Type(value = ComposedModel.class, name = "composed"),
        @JsonSubTypes.Type(value = StringSchemaModel.class, name = "StringSchemaModel")
})

@JsonInclude(value = JsonInclude.Include.NON_NULL)
public interface Model<K, V> extends Serializable {
    String getTitle();

    String getType();

    void setType(String type);

    void setTitle(String title);

    String getDescription();

    void setDescription(String description);

    Map getProperties();

    void setProperties(Map properties);

    Object getExample();

    void setExample(Object example);

    ExternalDocs getExternalDocs();

    String getReference();

    void setReference(String reference);

    Map<String, Object> getVendorExtensions();
}
