package com.zallador.apigateway.api.model.quiesce;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonValue;

import java.util.Arrays;

/**
 * This enumeration contains flush types supported as part of quiesce mode for ALL.
 */
public enum FlushType {
    /**
     * Jackson reads this exact text. Keep it equal to the constructor argument so that reading and
     * writing agree.
     */
    @JsonProperty("license_metrics")
    LICENSE_METRICS("license_metrics"),
    @JsonProperty("performance_metrics")
    PERFORMANCE_METRICS("performance_metrics"),
    @JsonProperty("subscription_quota")
    SUBSCRIPTION_QUOTA("subscription_quota");
    /**
     * Jackson writes this name rather than the constant name, so the JSON form is lowercase with
     * underscores.
     */
    @JsonValue
    private final String name;

    FlushType(final String name) {
        this.name = name;
    }

    /**
     * Gets the flush type from string
     *
     * @param input Input string
     * @return Returns the flush type from the given string. Returns null if there
     * is no match, or if the input is null or blank
     */
    public static FlushType value(final String input) {
        if (input == null) return null;
        final String name = input.trim();
        if (name.length() == 0) return null;
        // The match ignores case after trimming, so " License_Metrics " gives LICENSE_METRICS. An
        // unknown name returns null and never throws.
        return Arrays.stream(FlushType.values()).filter(x -> x.name.equalsIgnoreCase(name)).findFirst().orElse(null);
    }

    @Override
    public String toString() {
        return name;
    }
}
