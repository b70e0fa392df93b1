package com.zallador.apigateway.api.model.rest;

import java.util.List;

public class ComposedProperty extends AbstractProperty {
    public static final String TYPE = "composed";
    private static final long serialVersionUID = 1L;

    private List<Property> allOf;

    public ComposedProperty() {
        this.type = TYPE;
    }

    /**
     * Copies the common fields of a Swagger property; allOf is converted by the caller.
     */
    public ComposedProperty(io.swagger.models.properties.Property property) {
        super(property);
        this.type = TYPE;
    }

    public List<Property> getAllOf() {
        return allOf;
    }

    public void setAllOf(List<Property> allOf) {
        this.allOf = allOf;
    }
}
