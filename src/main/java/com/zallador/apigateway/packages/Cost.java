/*
 * Holds a price as three strings, set together through the three-argument constructor or one at a
 * time through setters. With NON_NULL inclusion, Jackson leaves unset parts out of the JSON.
 */
package com.zallador.apigateway.packages;

import java.io.Serializable;

import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * Price of a plan: an amount in a currency for a duration (e.g. "USD", "10", "month").
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class Cost implements Serializable {

    /**
     * A fixed value, so Java serialization does not compute one from the class shape.
     */
    private static final long serialVersionUID = 1L;

    private String currency;
    /**
     * Kept as text, so no numeric parsing or rounding happens in this class.
     */
    private String value;
    private String duration;

    public Cost() {
    }

    public Cost(String currency, String value, String duration) {
        this.currency = currency;
        this.value = value;
        this.duration = duration;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getDuration() {
        return duration;
    }

    public void setDuration(String duration) {
        this.duration = duration;
    }
}
