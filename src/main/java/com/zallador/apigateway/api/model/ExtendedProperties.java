/*
 * A serializable key with a list of string values; null fields are left out of the JSON.
 */
package com.zallador.apigateway.api.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import java.io.Serializable;
import java.util.List;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class ExtendedProperties implements Serializable {
    private String key;
    private List<String> values;

    private static final long serialVersionUID = 1L;

    /**
     * An extra key/values pair attached to a policy action parameter.
     */

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public List<String> getValues() {
        return values;
    }

    /**
     * The list is stored by reference, so later changes to the caller's list show here.
     */
    public void setValues(List<String> values) {
        this.values = values;
    }
}
