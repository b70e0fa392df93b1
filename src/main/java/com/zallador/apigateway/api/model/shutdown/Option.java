package com.zallador.apigateway.api.model.shutdown;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonValue;

import java.util.Arrays;

/**
 * Shutdown option.
 */
public enum Option {
    @JsonProperty("force")
    FORCE ("force"),
    @JsonProperty("drain")
    DRAIN("drain"),
    ;

    @JsonValue
    private final String name;

    Option (final String name) {
        this.name = name;
    }

    /**
     * Get enum instance from a given string.<br>
     * Matching is done independent of case.
     *
     * @param name the string representation of the enum
     *
     * @return the matching {@link Option} enum instance or <code>null</code>, if no match was found.
     */
    public static Option value (final String name) {
        if (name == null) {
            return null;
        }

        // Surrounding blanks are ignored, so " Force " resolves to FORCE; a blank string yields
        // null, the same as no match.
        final String trimmed = name.trim();
        if (trimmed.length() == 0) {
            return null;
        }

        return Arrays.stream(values())
            .filter(x -> x.name.equalsIgnoreCase(trimmed))
            .findFirst()
            .orElse(null);
    }

    /**
     * Get string representation of the enum.
     *
     * @return the string representation of the enum (<b>not</b> the enum name).
     */
    @Override
    public String toString () {
        // This returns "force" rather than "FORCE", so Option.valueOf(toString()) throws; use
        // value() to parse it back.
        return this.name;
    }
}
