/*
 * Model that stands for a reference to another definition, with an optional description,
 * properties and example. Each constructor sets the type to "ref". set$ref expands bare names into
 * full definition paths, and getSimpleRef reverses that by taking the last path segment.
 */
package com.zallador.apigateway.api.model.rest;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Map;

/**
 * A reference to a definition, e.g. "#/definitions/Pet".
 */
public class RefModel extends AbstractModel {
    private static final long serialVersionUID = 1L;
    public static final String TYPE = "ref";
    private static final String DEFINITIONS_PREFIX = "#/definitions/";

    @JsonProperty("$ref")
    private String $ref;
    private String description;
    private Map<String, Property> properties;
    private Object example;

    public RefModel() {
        setType(TYPE);
    }

    public RefModel(String ref) {
        setType(TYPE);
        set$ref(ref);
    }

    /**
     * Copies description and example from any Swagger model, but takes $ref only from a Swagger
     * RefModel. That value is assigned directly, so a bare name from that model is not prefixed.
     */
    public RefModel(io.swagger.models.Model model) {
        super(model);
        setType(TYPE);
        if (model != null) {
            this.description = model.getDescription();
            this.example = model.getExample();
            if (model instanceof io.swagger.models.RefModel) {
                this.$ref = ((io.swagger.models.RefModel) model).get$ref();
            }
        }
    }

    @JsonProperty("$ref")
    public String get$ref() {
        return $ref;
    }

    /**
     * A simple name such as "Pet" is stored as "#/definitions/Pet"; a reference that already holds
     * a '#' or a '/' is kept as it is.
     */
    @JsonProperty("$ref")
    public void set$ref(String ref) {
        // "Pet.json" has neither '#' nor '/', so it becomes "#/definitions/Pet.json".
        // "other.json#/Pet" is kept unchanged, and null stays null.
        if (ref != null && ref.indexOf('#') < 0 && ref.indexOf('/') < 0) {
            this.$ref = DEFINITIONS_PREFIX + ref;
        } else {
            this.$ref = ref;
        }
    }

    /**
     * The last segment of the reference, e.g. "Pet" for "#/definitions/Pet".
     */
    @JsonIgnore
    public String getSimpleRef() {
        if ($ref == null) {
            return null;
        }
        int idx = $ref.lastIndexOf('/');
        // With no '/' the whole value comes back, so "Pet" gives "Pet" and "other.json#Pet" gives
        // the full string.
        return idx < 0 ? $ref : $ref.substring(idx + 1);
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Map<String, Property> getProperties() {
        return properties;
    }

    @SuppressWarnings("unchecked")
    public void setProperties(Map properties) {
        this.properties = properties;
    }

    public Object getExample() {
        return example;
    }

    public void setExample(Object example) {
        this.example = example;
    }
}
