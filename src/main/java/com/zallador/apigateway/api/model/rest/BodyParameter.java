/*
 * Parameter located in the request body, carrying a map of schema models and a map of example
 * strings keyed by media type.
 */
package com.zallador.apigateway.api.model.rest;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.HashMap;
import java.util.Map;

public class BodyParameter extends AbstractParameter {
    private static final long serialVersionUID = 1L;
    Map<String, Model> schema;
    Map<String, String> examples;

    public BodyParameter() {
        super.setIn("body");
    }

    public Map<String, Model> getSchema() {
        return schema;
    }

    public void setSchema(Map<String, Model> schema) {
        this.schema = schema;
    }

    /**
     * Creates the schema map on first use; adding a key that is already present replaces its
     * model.
     */
    public void addSchema(String key, Model model) {
        if (schema == null) {
            schema = new HashMap<>();
        }
        schema.put(key, model);
    }

    /**
     * Creates the map on first use, as addSchema does; a second example for the same media type
     * overwrites the first.
     */
    public void addExample(String mediaType, String value) {
        if (examples == null) {
            examples = new HashMap<>();
        }
        examples.put(mediaType, value);
    }

    @JsonProperty("examples")
    public Map<String, String> getExamples() {
        return examples;
    }

    public void setExamples(Map<String, String> examples) {
        this.examples = examples;
    }

}
