/*
 * Lists the migration outcomes by their wire strings; the in-progress constant serializes with a
 * space, as "in progress", in both Jackson directions and in toString.
 */
package com.zallador.apigateway.migration;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonValue;

import java.util.Arrays;

/**
 * Enumeration indication the status of migraiton. Allowable values are:
 * <ul>
 *     <li><code>success</code></li>
 *     <li><code>failure</code></li>
 *     <li><code>in progress</code></li>
 * </ul>
 */
public enum Status {
    @JsonProperty("success") SUCCESS("success"), @JsonProperty("failure") FAILURE("failure"),
    @JsonProperty("in progress") INPROGRESS("in progress");

    @JsonValue
    private final String name;

    Status(String name) {
        this.name = name;
    }

    /**
     * Matches trimmed input ignoring case, so "In Progress" finds INPROGRESS but "inprogress"
     * without the space returns null, as do null and blank input.
     */
    public static Status value(String v){
        if(v == null){
            return null;
        }

        String value = v.trim();
        if(value.length() == 0){
            return null;
        }

        return Arrays.stream(Status.values()).filter(x -> x.name.equalsIgnoreCase(value)).findFirst().orElse(null);
    }

    @Override
    public String toString() {
        return this.name;
    }
}
