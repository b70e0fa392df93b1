/*
 * Holds the schema-like constraints of a parameter carried as a plain value, as a Jackson-mapped
 * bean. Most members are plain accessors. The few with logic decide what JSON sees. The collection
 * format falls back to a per-location default for array types. The default value is kept as a
 * string whatever type it arrives as. Boolean flags have both a nullable JSON accessor and a
 * null-as-false convenience test.
 */
package com.zallador.apigateway.api.model.rest;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.math.BigDecimal;
import java.util.List;

/**
 * A parameter whose value is a plain (serializable) value: path, query, header, form and cookie
 * parameters.
 */
public abstract class AbstractSerializableParameter extends AbstractParameter {
    private static final long serialVersionUID = 1L;

    protected String type;
    protected String format;
    protected String collectionFormat;
    protected Property items;
    protected Boolean exclusiveMaximum;
    protected BigDecimal maximum;
    protected Boolean exclusiveMinimum;
    protected BigDecimal minimum;
    protected Object example;
    protected Integer maxItems;
    protected Integer minItems;
    protected Integer maxLength;
    protected Integer minLength;
    protected Boolean uniqueItems;
    protected Number multipleOf;
    protected List<String> _enum;
    protected String defaultValue;
    protected Boolean allowEmptyValue;
    protected String displayName;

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

    /**
     * Arrays without an explicit format use the default one of the location ("csv", or "multi"
     * for form parameters); other types have none.
     */
    public String getCollectionFormat() {
        // ArrayProperty.isType compares against "array" and is null-safe, so a parameter with no
        // type gets the stored value, which may be null. The default is computed on each read and
        // never stored. After setCollectionFormat(null), a read on an array parameter still yields
        // "csv" here, and subclasses can return another value by overriding
        // getDefaultCollectionFormat.
        if (collectionFormat == null && ArrayProperty.isType(type)) {
            return getDefaultCollectionFormat();
        }
        return collectionFormat;
    }

    public void setCollectionFormat(String collectionFormat) {
        this.collectionFormat = collectionFormat;
    }

    protected String getDefaultCollectionFormat() {
        return "csv";
    }

    public Property getItems() {
        return items;
    }

    public void setItems(Property items) {
        this.items = items;
    }

    /**
     * Jackson picks up is-prefixed getters on its own only when they return primitive boolean.
     * This annotation is what exposes the Boolean wrapper under "exclusiveMaximum", and the same
     * holds for the other Boolean is-getters below.
     */
    @JsonProperty("exclusiveMaximum")
    public Boolean isExclusiveMaximum() {
        return exclusiveMaximum;
    }

    @JsonProperty("exclusiveMaximum")
    public void setExclusiveMaximum(Boolean exclusiveMaximum) {
        this.exclusiveMaximum = exclusiveMaximum;
    }

    public BigDecimal getMaximum() {
        return maximum;
    }

    public void setMaximum(BigDecimal maximum) {
        this.maximum = maximum;
    }

    @JsonProperty("exclusiveMinimum")
    public Boolean isExclusiveMinimum() {
        return exclusiveMinimum;
    }

    @JsonProperty("exclusiveMinimum")
    public void setExclusiveMinimum(Boolean exclusiveMinimum) {
        this.exclusiveMinimum = exclusiveMinimum;
    }

    public BigDecimal getMinimum() {
        return minimum;
    }

    public void setMinimum(BigDecimal minimum) {
        this.minimum = minimum;
    }

    public Object getExample() {
        return example;
    }

    public void setExample(Object example) {
        this.example = example;
    }

    public Integer getMaxItems() {
        return maxItems;
    }

    public void setMaxItems(Integer maxItems) {
        this.maxItems = maxItems;
    }

    public Integer getMinItems() {
        return minItems;
    }

    public void setMinItems(Integer minItems) {
        this.minItems = minItems;
    }

    public Integer getMaxLength() {
        return maxLength;
    }

    public void setMaxLength(Integer maxLength) {
        this.maxLength = maxLength;
    }

    public Integer getMinLength() {
        return minLength;
    }

    public void setMinLength(Integer minLength) {
        this.minLength = minLength;
    }

    @JsonProperty("uniqueItems")
    public Boolean isUniqueItems() {
        return uniqueItems;
    }

    @JsonProperty("uniqueItems")
    public void setUniqueItems(Boolean uniqueItems) {
        this.uniqueItems = uniqueItems;
    }

    public Number getMultipleOf() {
        return multipleOf;
    }

    public void setMultipleOf(Number multipleOf) {
        this.multipleOf = multipleOf;
    }

    /**
     * The field is named _enum because enum is a reserved word in Java; the annotations bind it to
     * the JSON key "enum".
     */
    @JsonProperty("enum")
    public List<String> getEnum() {
        return _enum;
    }

    @JsonProperty("enum")
    public void setEnum(List<String> _enum) {
        this._enum = _enum;
    }

    @JsonProperty("default")
    public String getDefault() {
        return defaultValue;
    }

    /**
     * Whatever the JSON holds is turned into its toString form, so a number 5 is stored as "5" and
     * true as "true". Null stays null rather than becoming the string "null".
     */
    @JsonProperty("default")
    public void setDefault(Object defaultValue) {
        this.defaultValue = defaultValue == null ? null : defaultValue.toString();
    }

    @JsonIgnore
    public String getDefaultValue() {
        return defaultValue;
    }

    @JsonIgnore
    public void setDefaultValue(String defaultValue) {
        this.defaultValue = defaultValue;
    }

    @JsonProperty("allowEmptyValue")
    public Boolean getAllowEmptyValue() {
        return allowEmptyValue;
    }

    /**
     * Null-as-false test for code: a missing value and an explicit false both give false. Jackson
     * ignores it, so only the nullable getter above is serialized.
     */
    @JsonIgnore
    public boolean isAllowEmptyValue() {
        return Boolean.TRUE.equals(allowEmptyValue);
    }

    @JsonProperty("allowEmptyValue")
    public void setAllowEmptyValue(Boolean allowEmptyValue) {
        this.allowEmptyValue = allowEmptyValue;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }
}
