/*
 * Object property of type "object" with its named child properties and the list of required names.
 * Two copy constructors accept either a Swagger property or one of this package's properties of
 * any kind. Each keeps the common fields through the superclass. The required list is carried over
 * only when the source is itself an object property.
 */
package com.zallador.apigateway.api.model.rest;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ObjectProperty extends AbstractProperty {
    public static final String TYPE = "object";
    private static final long serialVersionUID = 1L;

    private Map<String, Property> properties;
    private List<String> requiredProperties;

    public ObjectProperty() {
        this.type = TYPE;
    }

    /**
     * Stores the given map itself, so later changes the caller makes to it are visible here.
     */
    public ObjectProperty(Map<String, Property> properties) {
        this.type = TYPE;
        this.properties = properties;
    }

    /**
     * Copies the common fields of a Swagger property; the child properties are set by the caller.
     */
    public ObjectProperty(io.swagger.models.properties.Property property) {
        super(property);
        this.type = TYPE;
        // Any other kind of source, such as an array property, leaves requiredProperties null.
        // When present, the list is copied so the two properties do not share it.
        if (property instanceof io.swagger.models.properties.ObjectProperty) {
            List<String> req = ((io.swagger.models.properties.ObjectProperty) property).getRequiredProperties();
            this.requiredProperties = req == null ? null : new ArrayList<>(req);
        }
    }

    /**
     * Copies the common fields of another property; the child properties are set by the caller.
     */
    public ObjectProperty(Property property) {
        super(property);
        this.type = TYPE;
        if (property instanceof ObjectProperty) {
            List<String> req = ((ObjectProperty) property).getRequiredProperties();
            this.requiredProperties = req == null ? null : new ArrayList<>(req);
        }
    }

    public static boolean isType(String type) {
        return TYPE.equals(type);
    }

    public Map<String, Property> getProperties() {
        return properties;
    }

    public void setProperties(Map<String, Property> properties) {
        this.properties = properties;
    }

    public List<String> getRequiredProperties() {
        return requiredProperties;
    }

    public void setRequiredProperties(List<String> requiredProperties) {
        this.requiredProperties = requiredProperties;
    }
}
