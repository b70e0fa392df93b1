package com.zallador.apigateway.api.model.quiesce;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonValue;

import java.util.Arrays;

/**
 * This enumeration contains types supported as part of Blocking in quiesce mode.
 */
public enum BlockType {
    /**
     * Jackson reads this lowercase text into the constant. It must stay equal to the name passed
     * to the constructor.
     */
    @JsonProperty("designtime")
    DESIGNTIME("designtime"),
    @JsonProperty("all")
    ALL("all");
    @JsonValue
    private final String name;

    BlockType(final String name) {
        this.name = name;
    }

    /**
     * Gets the block type from string
     *
     * @param input Input string
     * @return Returns the block type from the given string. Returns null if there
     * is no match, or if the input is null or blank
     */
    public static BlockType value(final String input) {
        if (input == null) return null;
        final String name = input.trim();
        if (name.length() == 0) return null;
        // The match ignores case after trimming, so " All " gives ALL. An unknown name gives null
        // and never throws.
        return Arrays.stream(BlockType.values()).filter(x -> x.name.equalsIgnoreCase(name)).findFirst().orElse(null);
    }

    @Override
    public String toString() {
        return name;
    }
}
