/*
 * Describes a primitive or object schema model for JSON mapping, with its properties, required
 * names, enum, bounds and a default. The converting constructor copies plain values and lists from
 * a Swagger ModelImpl. Properties arrive afterwards through addProperty or setProperties. The
 * uniqueItems flag has two accessors: a JSON-visible nullable one and a null-as-false one that
 * Jackson ignores.
 */
package com.zallador.apigateway.api.model.rest;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A model of a primitive or object type, with its properties.
 */
public class ModelImpl extends AbstractModel {
    private static final long serialVersionUID = 1L;
    public static final String OBJECT = "object";

    private String name;
    private String format;
    private String description;
    private Map<String, Property> properties;
    private List<String> required;
    private Xml xml;
    private Boolean uniqueItems;
    /**
     * Primitive, so a model not copied from Swagger starts as not simple. Jackson ignores both its
     * accessors, so it does not appear in JSON.
     */
    private boolean isSimple = false;
    private Object example;
    private Property additionalProperties;
    private String discriminator;
    private Object defaultValue;
    private List<String> _enum;
    private BigDecimal minimum;
    private BigDecimal maximum;

    public ModelImpl() {
    }

    /**
     * Copies the plain fields of a Swagger model; properties, additional properties and the
     * default are converted by the caller.
     */
    public ModelImpl(io.swagger.models.ModelImpl model) {
        // super(model) runs before the null check, so the superclass constructor also receives
        // null when model is null.
        super(model);
        if (model != null) {
            setType(model.getType());
            this.name = model.getName();
            this.format = model.getFormat();
            this.description = model.getDescription();
            // The required and enum lists are copied into new ArrayLists, so later edits to either
            // model's list do not reach the other. The XML description is likewise wrapped in a
            // new Xml.
            this.required = model.getRequired() == null ? null : new ArrayList<>(model.getRequired());
            this.xml = model.getXml() == null ? null : new Xml(model.getXml());
            this.uniqueItems = model.getUniqueItems();
            this.isSimple = model.isSimple();
            this.example = model.getExample();
            this.discriminator = model.getDiscriminator();
            this._enum = model.getEnum() == null ? null : new ArrayList<>(model.getEnum());
            this.minimum = model.getMinimum();
            this.maximum = model.getMaximum();
        }
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getFormat() {
        return format;
    }

    public void setFormat(String format) {
        this.format = format;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Map<String, Property> getProperties() {
        return properties;
    }

    @SuppressWarnings("unchecked")
    public void setProperties(Map properties) {
        this.properties = properties;
    }

    public void addProperty(String key, Property property) {
        // The map is created on first use as a LinkedHashMap, so properties keep their insertion
        // order. Adding an existing key replaces its Property without moving it.
        if (properties == null) {
            properties = new LinkedHashMap<>();
        }
        properties.put(key, property);
    }

    public List<String> getRequired() {
        return required;
    }

    public void setRequired(List<String> required) {
        this.required = required;
    }

    public Xml getXml() {
        return xml;
    }

    public void setXml(Xml xml) {
        this.xml = xml;
    }

    /**
     * Null-as-false view for code, ignored by Jackson. Only getUniqueItemsValue is serialized
     * under "uniqueItems", so an unset flag stays null there rather than turning into false.
     */
    @JsonIgnore
    public boolean getUniqueItems() {
        return Boolean.TRUE.equals(uniqueItems);
    }

    @JsonProperty("uniqueItems")
    public Boolean getUniqueItemsValue() {
        return uniqueItems;
    }

    @JsonProperty("uniqueItems")
    public void setUniqueItems(Boolean uniqueItems) {
        this.uniqueItems = uniqueItems;
    }

    @JsonIgnore
    public boolean isSimple() {
        return isSimple;
    }

    @JsonIgnore
    public void setSimple(boolean isSimple) {
        this.isSimple = isSimple;
    }

    public Object getExample() {
        return example;
    }

    public void setExample(Object example) {
        this.example = example;
    }

    public Property getAdditionalProperties() {
        return additionalProperties;
    }

    public void setAdditionalProperties(Property additionalProperties) {
        this.additionalProperties = additionalProperties;
    }

    public String getDiscriminator() {
        return discriminator;
    }

    public void setDiscriminator(String discriminator) {
        this.discriminator = discriminator;
    }

    /**
     * Kept as any Object, so a number or object default is stored as it came in, without
     * conversion to a string.
     */
    @JsonProperty("default")
    public Object getDefaultValue() {
        return defaultValue;
    }

    @JsonProperty("default")
    public void setDefaultValue(Object defaultValue) {
        this.defaultValue = defaultValue;
    }

    /**
     * The field is named _enum because enum is reserved in Java; the annotations bind it to the
     * JSON key "enum".
     */
    @JsonProperty("enum")
    public List<String> getEnum() {
        return _enum;
    }

    @JsonProperty("enum")
    public void setEnum(List<String> _enum) {
        this._enum = _enum;
    }

    public BigDecimal getMinimum() {
        return minimum;
    }

    public void setMinimum(BigDecimal minimum) {
        this.minimum = minimum;
    }

    public BigDecimal getMaximum() {
        return maximum;
    }

    public void setMaximum(BigDecimal maximum) {
        this.maximum = maximum;
    }
}
