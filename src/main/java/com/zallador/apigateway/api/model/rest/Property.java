/*
 * Declares the common accessors of schema properties and the Jackson rules for reading them
 * polymorphically. The type value selects the concrete class, and because it is an existing
 * visible property it is also set on that class. Output omits null fields, and input ignores
 * unknown ones. Subtypes share name, type, format, title, description, example, requirement and
 * access flags, position, XML settings and vendor extensions.
 */
package com.zallador.apigateway.api.model.rest;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.io.Serializable;
import java.util.Map;

/**
 * A schema property. Jackson picks the subtype from the type property; a property without a
 * type is a reference ({"$ref": ...}), as the Swagger JSON writes it.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.EXISTING_PROPERTY, property = "type", visible = true, defaultImpl = RefProperty.class)
@JsonSubTypes({
        // Type ids match exactly. "integer" reads as BaseIntegerProperty and "number" as
        // DecimalProperty; "map", "composed" and "StringSchemaProperty" are accepted as ids as
        // well.
        @JsonSubTypes.Type(value = ArrayProperty.class, name = "array"),
        @JsonSubTypes.Type(value = StringProperty.class, name = "string"),
        @JsonSubTypes.Type(value = BaseIntegerProperty.class, name = "integer"),
        @JsonSubTypes.Type(value = DecimalProperty.class, name = "number"),
        @JsonSubTypes.Type(value = BooleanProperty.class, name = "boolean"),
        @JsonSubTypes.Type(value = ObjectProperty.class, name = "object"),
        @JsonSubTypes.Type(value = MapProperty.class, name = "map"),
        @JsonSubTypes.Type(value = RefProperty.class, name = "ref"),
        @JsonSubTypes.Type(value = FileProperty.class, name = "file"),
        @JsonSubTypes.Type(value = ComposedProperty.class, name = "composed"),
        @JsonSubTypes.Type(value = StringSchemaProperty.class, name = "StringSchemaProperty")
})
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public interface Property extends Serializable {

    String getName();

    void setName(String name);

    String getType();

    void setType(String type);

    String getFormat();

    void setFormat(String format);

    String getTitle();

    void setTitle(String title);

    String getDescription();

    void setDescription(String description);

    Object getExample();

    void setExample(Object example);

    // Required is primitive, so it reads false when unset. readOnly and allowEmptyValue are
    // Boolean and may be null.
    boolean getRequired();

    void setRequired(boolean required);

    Boolean getReadOnly();

    void setReadOnly(Boolean readOnly);

    Boolean getAllowEmptyValue();

    void setAllowEmptyValue(Boolean allowEmptyValue);

    String getAccess();

    void setAccess(String access);

    Integer getPosition();

    void setPosition(Integer position);

    Xml getXml();

    void setXml(Xml xml);

    Map<String, Object> getVendorExtensions();
}
