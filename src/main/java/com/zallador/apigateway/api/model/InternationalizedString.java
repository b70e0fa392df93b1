/*
 * Pairs a text value with its locale, held as the locale's string form, for API payloads and Java
 * serialization. Factory methods fill both fields from a java.util.Locale and default to
 * Locale.US. Equality and hashing compare value and locale together, while the string form shows
 * only the value.
 */
package com.zallador.apigateway.api.model;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.io.Serializable;
import java.util.Locale;

/**
 * Custom object that will hold a string along with the locale it is in.
 */
@ApiModel(value = "InternationalizedString",
        description = "This model is used to store a string with its corresponding locale")
public class InternationalizedString implements Serializable {
    private static final long serialVersionUID = 2310137077557278454L;

    @ApiModelProperty(
            value = "This property will hold the actual string",
            name = "value"
    )
    private String value;

    @ApiModelProperty(
            value = "This property will have the localization information of the property 'value'.",
            name = "locale"
    )
    private String locale;

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getLocale() {
        return locale;
    }

    public void setLocale(String locale) {
        this.locale = locale;
    }

    /**
     * Stores locale.toString(), so Locale.US becomes "en_US"; a null locale throws
     * NullPointerException before anything is returned.
     */
    public static InternationalizedString createInternationalizedString(String value, Locale locale) {
        InternationalizedString internationalizedString = new InternationalizedString();
        internationalizedString.setValue(value);
        internationalizedString.setLocale(locale.toString());

        return internationalizedString;
    }

    public static InternationalizedString createInternationalizedString(final String value) {
        return createInternationalizedString(value, Locale.US);
    }

    @Override
    public boolean equals(Object obj) {
        if(obj == null || getClass() != obj.getClass()) return false;
        if(this == obj) return true;

        InternationalizedString target = (InternationalizedString) obj;

        // Calls equals on this object's locale and value, so either being null here throws
        // NullPointerException; the argument's fields may be null.
        return this.getLocale().equals(target.getLocale())
                && this.getValue().equals(target.getValue());
    }

    @Override
    public int hashCode() {
        // Uses the same two fields as equals, so equal objects hash alike; both must be non-null.
        int result = value.hashCode();

        return 31 * result + locale.hashCode();
    }

    @Override
    public String toString() {
        // Drops the locale, so "Hi" in en_US and "Hi" in fr_FR print the same; returns null when
        // no value was set.
        return value;
    }
}
