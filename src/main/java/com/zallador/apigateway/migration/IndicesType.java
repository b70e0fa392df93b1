/*
 * Maps the four reindex index groups to lowercase wire names; Jackson reads each constant through
 * its @JsonProperty name and writes it through the name field, while value() offers a lenient
 * lookup from text.
 */
package com.zallador.apigateway.migration;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonValue;

import java.util.Arrays;

/**
 * Enumeration indicating the which indices items are to be reindexed. Allowable values are:
 * <ul>
 *     <li><code>core</code></li>
 *     <li><code>logsevents</code></li>
 *     <li><code>analyticsandlogs</code></li>
 *     <li><code>all</code></li>
 * </ul>
 */
public enum IndicesType {
    @JsonProperty("core") CORE("core"), @JsonProperty("logsevents") LOGSEVENTS("logsevents"),
    @JsonProperty("analyticsandlogs") ANALYTICSANDLOGS("analyticsandlogs"), @JsonProperty("all") ALL("all");

    @JsonValue
    private final String name;

    IndicesType(String name) {
        this.name = name;
    }

    /**
     * Trims the input and ignores case, so " ALL " maps to ALL; null, blank or unknown text yields
     * null rather than an exception.
     */
    public static IndicesType value(String v){
        if(v == null){
            return null;
        }

        String value = v.trim();
        if(value.length() == 0){
            return null;
        }

        return Arrays.stream(IndicesType.values()).filter(x -> x.name.equalsIgnoreCase(value)).findFirst()
                .orElse(null);
    }

    @Override
    public String toString() {
        return this.name;
    }
}
