/*
 * Lists the second-level operators that compare a found value with a condition's value2; they are
 * used only for key-and-value checks. Each constant is serialized under its display name.
 */
package com.zallador.apigateway.api.model.mock;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

public enum  MockedLevel2Operator implements Serializable {
    @JsonProperty("Equals")
    EQUALS("Equals"),
    @JsonProperty("NotEquals")
    NOTEQUALS("NotEquals"),
    @JsonProperty("Contains")
    CONTAINS("Contains"),
    @JsonProperty("StartsWith")
    STARTSWITH("StartsWith"),
    @JsonProperty("EndsWith")
    ENDSWITH("EndsWith");

    private final String displayName;

    MockedLevel2Operator(String displayName) {
        this.displayName = displayName;
    }

    /**
     * @return the displayName
     */
    public String getDisplayName() {
        return displayName;
    }

    /**
     * Looks up the constant by display name ignoring case, so "STARTSWITH" gives STARTSWITH; null
     * or an unknown name returns null.
     */
    public static MockedLevel2Operator fromString(String displayName) {
        if (displayName != null) {
            for (MockedLevel2Operator type : MockedLevel2Operator.values()) {
                if (type.displayName.equalsIgnoreCase(displayName)) {
                    return type;
                }
            }
        }

        return null;
    }
}
