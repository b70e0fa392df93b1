/*
 * Base for schema properties in the gateway's REST model, holding the fields every property
 * shares, from name, type and format to XML settings, flags, access and vendor extensions. Two
 * constructors fill these, one from a Swagger property and one from another property of this
 * model. Defaults enter through setDefault, which turns any value into text for the typed
 * subclasses. readOnly is stored as null unless true, and Jackson sends unknown x- properties to
 * the extension map.
 */
package com.zallador.apigateway.api.model.rest;

import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Null fields are not written, and required, being a primitive, is always written. No
 * ignoreUnknown is declared here, but the any-setter takes every unknown name anyway.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public abstract class AbstractProperty implements Property, Cloneable {
    private static final long serialVersionUID = 1L;

    protected String name;
    protected String type;
    protected String format;
    /**
     * An Object, so an example may be any JSON value, such as a number, a string or a nested map.
     */
    protected Object example;
    protected Xml xml;
    protected boolean required;
    protected Integer position;
    protected String description;
    protected String title;
    protected Boolean readOnly;
    protected Boolean allowEmptyValue;
    protected String access;
    protected Map<String, Object> vendorExtensions = new LinkedHashMap<>();

    public AbstractProperty() {
    }

    /**
     * Copies the common fields of a Swagger property.
     */
    public AbstractProperty(io.swagger.models.properties.Property property) {
        if (property != null) {
            this.name = property.getName();
            this.type = property.getType();
            this.format = property.getFormat();
            this.example = property.getExample();
            // The Swagger Xml is converted into this package's Xml type, while the other
            // constructor reuses the same Xml object.
            this.xml = property.getXml() == null ? null : new Xml(property.getXml());
            this.required = property.getRequired();
            this.position = property.getPosition();
            this.description = property.getDescription();
            this.title = property.getTitle();
            // Assigned directly, bypassing setReadOnly, so a false from the source stays false
            // instead of becoming null; the same holds in the other constructor.
            this.readOnly = property.getReadOnly();
            this.allowEmptyValue = property.getAllowEmptyValue();
            this.access = property.getAccess();
            if (property.getVendorExtensions() != null) {
                this.vendorExtensions.putAll(property.getVendorExtensions());
            }
        }
    }

    /**
     * Copies the common fields of another property of this model.
     */
    public AbstractProperty(Property property) {
        if (property != null) {
            this.name = property.getName();
            this.type = property.getType();
            this.format = property.getFormat();
            this.example = property.getExample();
            // Shares the source's Xml object, so a change made through either property shows in
            // both.
            this.xml = property.getXml();
            this.required = property.getRequired();
            this.position = property.getPosition();
            this.description = property.getDescription();
            this.title = property.getTitle();
            this.readOnly = property.getReadOnly();
            this.allowEmptyValue = property.getAllowEmptyValue();
            this.access = property.getAccess();
            // Entries are added to this object's own map, while the values themselves are shared
            // with the source.
            if (property.getVendorExtensions() != null) {
                this.vendorExtensions.putAll(property.getVendorExtensions());
            }
        }
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getFormat() {
        return format;
    }

    public void setFormat(String format) {
        this.format = format;
    }

    public Object getExample() {
        return example;
    }

    public void setExample(Object example) {
        this.example = example;
    }

    public Xml getXml() {
        return xml;
    }

    public void setXml(Xml xml) {
        this.xml = xml;
    }

    public boolean getRequired() {
        return required;
    }

    public void setRequired(boolean required) {
        this.required = required;
    }

    public Integer getPosition() {
        return position;
    }

    public void setPosition(Integer position) {
        this.position = position;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * A default given as any value is passed on as its text to setDefault(String), which the
     * typed subclasses override; types without a default ignore it.
     */
    @JsonIgnore
    public void setDefault(Object _default) {
        // The conditional has type String, so this calls the String overload rather than itself;
        // for example, Integer 5 becomes "5", and null is passed on as null.
        setDefault(_default == null ? null : _default.toString());
    }

    /**
     * Both setDefault overloads are hidden from JSON, so a default is never read or written
     * through them.
     */
    @JsonIgnore
    public void setDefault(String _default) {
    }

    /**
     * Hidden from JSON so that only getReadOnly and setReadOnly define readOnly; a null field
     * reads as false.
     */
    @JsonIgnore
    public boolean isReadOnly() {
        return Boolean.TRUE.equals(readOnly);
    }

    @JsonProperty("readOnly")
    public Boolean getReadOnly() {
        return readOnly;
    }

    /**
     * false is stored as null so that it is left out of the JSON.
     */
    @JsonProperty("readOnly")
    public void setReadOnly(Boolean readOnly) {
        this.readOnly = Boolean.FALSE.equals(readOnly) ? null : readOnly;
    }

    public Boolean getAllowEmptyValue() {
        return allowEmptyValue;
    }

    public void setAllowEmptyValue(Boolean allowEmptyValue) {
        this.allowEmptyValue = allowEmptyValue;
    }

    public String getAccess() {
        return access;
    }

    public void setAccess(String access) {
        this.access = access;
    }

    public Map<String, Object> getVendorExtensions() {
        return vendorExtensions;
    }

    /**
     * Takes the x- entries that a Swagger document writes at the top level; other unknown names
     * are dropped.
     */
    @JsonAnySetter
    public void setVendorExtension(String name, Object value) {
        // For example, "x-internal" is stored, while "internal" and a null name are dropped.
        if (name != null && name.startsWith("x-")) {
            vendorExtensions.put(name, value);
        }
    }

    public void setVendorExtensions(Map<String, Object> vendorExtensions) {
        // A given map is kept by reference and null becomes a new empty map, so the field is never
        // null.
        this.vendorExtensions = vendorExtensions == null ? new LinkedHashMap<>() : vendorExtensions;
    }
}
