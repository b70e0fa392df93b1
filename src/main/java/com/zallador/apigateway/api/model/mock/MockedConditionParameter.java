/*
 * Names the part of a request that a mock condition inspects; each constant is serialized in JSON
 * under its display name.
 */
package com.zallador.apigateway.api.model.mock;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

public enum  MockedConditionParameter implements Serializable{
    @JsonProperty("Body")
    BODY("Body"),
    @JsonProperty("Header")
    HEADER("Header"),
    @JsonProperty("QueryParameter")
    QUERYPARAMETER("QueryParameter");

    private final String displayName;

    MockedConditionParameter(String displayName) {
        this.displayName = displayName;
    }

    /**
     * @return the displayName
     */
    public String getDisplayName() {
        return displayName;
    }

    /**
     * Matches the display name ignoring case, so "header" gives HEADER; a null or unknown name
     * returns null rather than throwing.
     */
    public static MockedConditionParameter fromString(String displayName) {
        if (displayName != null) {
            for (MockedConditionParameter type : MockedConditionParameter.values()) {
                if (type.displayName.equalsIgnoreCase(displayName)) {
                    return type;
                }
            }
        }

        return null;
    }
}
