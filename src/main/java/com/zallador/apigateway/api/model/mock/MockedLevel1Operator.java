/*
 * Lists the first-level operators a mock condition applies: whole-value equality or inequality,
 * key presence, and key presence with a value check. Each is serialized under its display name.
 */
package com.zallador.apigateway.api.model.mock;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

public enum  MockedLevel1Operator implements Serializable {
    @JsonProperty("Equals")
    EQUALS("Equals"),
    @JsonProperty("NotEquals")
    NOTEQUALS("NotEquals"),
    @JsonProperty("ContainsKey")
    CONTAINSKEY("ContainsKey"),
    @JsonProperty("ContainsKeyValue")
    CONTAINSKEYVALUE("ContainsKeyValue");

    private final String displayName;

    MockedLevel1Operator(String displayName) {
        this.displayName = displayName;
    }

    /**
     * @return the displayName
     */
    public String getDisplayName() {
        return displayName;
    }

    /**
     * Looks up the constant by display name ignoring case, so "containskey" gives CONTAINSKEY;
     * null or no match returns null.
     */
    public static MockedLevel1Operator fromString(String displayName) {
        if (displayName != null) {
            for (MockedLevel1Operator type : MockedLevel1Operator.values()) {
                if (type.displayName.equalsIgnoreCase(displayName)) {
                    return type;
                }
            }
        }

        return null;
    }
}
