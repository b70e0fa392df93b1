/*
 * String schema property with enum values, length bounds, a pattern and a default. Each
 * constructor sets the type to "string", and one also sets the format.
 */
package com.zallador.apigateway.api.model.rest;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

public class StringProperty extends AbstractProperty {
    public static final String TYPE = "string";
    private static final long serialVersionUID = 1L;

    /**
     * The underscores avoid the Java keywords enum and default. The accessors expose the values as
     * enum and, through JsonProperty, as default.
     */
    protected List<String> _enum;
    protected Integer minLength;
    protected Integer maxLength;
    protected String pattern;
    protected String _default;

    public StringProperty() {
        this.type = TYPE;
    }

    public StringProperty(String format) {
        this.type = TYPE;
        this.format = format;
    }

    public static boolean isType(String type) {
        return TYPE.equals(type);
    }

    public List<String> getEnum() {
        return _enum;
    }

    public void setEnum(List<String> _enum) {
        this._enum = _enum;
    }

    /**
     * Adds a value only once, creating the list on first use, and returns this for chaining, as in
     * _enum("a")._enum("b").
     */
    public StringProperty _enum(String value) {
        if (this._enum == null) {
            this._enum = new ArrayList<>();
        }
        if (!this._enum.contains(value)) {
            this._enum.add(value);
        }
        return this;
    }

    public Integer getMinLength() {
        return minLength;
    }

    public void setMinLength(Integer minLength) {
        this.minLength = minLength;
    }

    public Integer getMaxLength() {
        return maxLength;
    }

    public void setMaxLength(Integer maxLength) {
        this.maxLength = maxLength;
    }

    public String getPattern() {
        return pattern;
    }

    public void setPattern(String pattern) {
        this.pattern = pattern;
    }

    @JsonProperty("default")
    public String getDefault() {
        return _default;
    }

    /**
     * Overrides the superclass setter and keeps the value in this class's own field, which
     * getDefault reads.
     */
    @Override
    @JsonProperty("default")
    public void setDefault(String _default) {
        this._default = _default;
    }
}
