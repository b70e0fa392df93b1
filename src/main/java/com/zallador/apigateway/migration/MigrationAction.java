/*
 * Names the four migration actions by their lowercase wire strings, which Jackson uses when
 * reading through @JsonProperty and when writing through the @JsonValue field; toString returns
 * the same string.
 */
package com.zallador.apigateway.migration;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonValue;

import java.util.Arrays;

/**
 * Enumeration indication the which migration action to run. Allowable values are:
 * <ul>
 *     <li><code>clean</code></li>
 *     <li><code>transform</code></li>
 *     <li><code>reindex</code></li>
 *     <li><code>backup</code></li>
 * </ul>
 */
public enum MigrationAction {
    @JsonProperty("clean") CLEAN("clean"), @JsonProperty("reindex") REINDEX("reindex"),
    @JsonProperty("transform") TRANSFORM("transform"), @JsonProperty("backup") BACKUP("backup");

    @JsonValue
    private final String name;

    MigrationAction(String name) {
        this.name = name;
    }

    /**
     * Compares the trimmed text ignoring case, so "Reindex" gives REINDEX; null, empty or
     * whitespace-only input and any unmatched word return null.
     */
    public static MigrationAction value(String v){
        if(v == null){
            return null;
        }

        String value = v.trim();
        if(value.length() == 0){
            return null;
        }

        return Arrays.stream(MigrationAction.values()).filter(x -> x.name.equalsIgnoreCase(value)).findFirst()
                .orElse(null);
    }

    @Override
    public String toString() {
        return this.name;
    }
}
