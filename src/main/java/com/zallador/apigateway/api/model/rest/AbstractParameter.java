/*
 * Base for request parameters in the gateway's REST model, holding the location, name,
 * description, required flag, access, pattern, read-only flag and vendor extensions. readOnly is
 * kept as a Boolean that is null unless true, while isReadOnly gives callers a plain boolean.
 * Jackson routes unknown properties to a catch-all setter that keeps only x- names.
 */
package com.zallador.apigateway.api.model.rest;

import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Null fields are skipped. The any-setter receives every unknown name, so it, and not
 * ignoreUnknown, decides what is kept.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public abstract class AbstractParameter implements Parameter {
    private static final long serialVersionUID = 1L;

    protected String in;
    protected String name;
    protected String description;
    /**
     * A primitive, so it is always written, as false by default.
     */
    protected boolean required = false;
    protected String access;
    protected String pattern;
    protected Boolean readOnly;
    protected Map<String, Object> vendorExtensions = new LinkedHashMap<>();

    public String getIn() {
        return in;
    }

    public void setIn(String in) {
        this.in = in;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public boolean getRequired() {
        return required;
    }

    public void setRequired(boolean required) {
        this.required = required;
    }

    public String getAccess() {
        return access;
    }

    public void setAccess(String access) {
        this.access = access;
    }

    public String getPattern() {
        return pattern;
    }

    public void setPattern(String pattern) {
        this.pattern = pattern;
    }

    /**
     * Hidden from JSON so that only getReadOnly and setReadOnly define the readOnly property; a
     * null field reads as false.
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
        // For example, setReadOnly(false) and setReadOnly(null) both leave null, and only true is
        // stored.
        this.readOnly = Boolean.FALSE.equals(readOnly) ? null : readOnly;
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
        if (name != null && name.startsWith("x-")) {
            vendorExtensions.put(name, value);
        }
    }

    public void setVendorExtensions(Map<String, Object> vendorExtensions) {
        this.vendorExtensions = vendorExtensions == null ? new LinkedHashMap<>() : vendorExtensions;
    }
}
