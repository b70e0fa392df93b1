package com.zallador.apigateway.api.model.rest;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

public class RefProperty extends AbstractProperty {
    public static final String TYPE = "ref";
    private static final String DEFINITIONS_PREFIX = "#/definitions/";
    private static final long serialVersionUID = 1L;

    @JsonProperty("$ref")
    private String $ref;

    public RefProperty() {
        this.type = TYPE;
    }

    /**
     * A simple name such as "Pet" is stored as "#/definitions/Pet"; a reference that already holds
     * a '#' or a '/' is kept as it is.
     */
    public RefProperty(String ref) {
        this.type = TYPE;
        set$ref(ref);
    }

    public static boolean isType(String type) {
        return TYPE.equals(type);
    }

    @JsonProperty("$ref")
    public String get$ref() {
        return $ref;
    }

    @JsonProperty("$ref")
    public void set$ref(String ref) {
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
        return idx < 0 ? $ref : $ref.substring(idx + 1);
    }
}
