/*
 * Map-shaped property: the type "object" plus the property given for additional properties and
 * bounds on the property count. Its TYPE string equals ObjectProperty's, so the type string alone
 * does not tell a map from an object property; the Java class does.
 */
package com.zallador.apigateway.api.model.rest;

public class MapProperty extends AbstractProperty {
    public static final String TYPE = "object";
    private static final long serialVersionUID = 1L;

    private Property additionalProperties;
    private Integer minProperties;
    private Integer maxProperties;

    public MapProperty() {
        this.type = TYPE;
    }

    /**
     * Stores the given Property itself, not a copy.
     */
    public MapProperty(Property additionalProperties) {
        this.type = TYPE;
        this.additionalProperties = additionalProperties;
    }

    public Property getAdditionalProperties() {
        return additionalProperties;
    }

    public void setAdditionalProperties(Property additionalProperties) {
        this.additionalProperties = additionalProperties;
    }

    public Integer getMinProperties() {
        return minProperties;
    }

    public void setMinProperties(Integer minProperties) {
        this.minProperties = minProperties;
    }

    public Integer getMaxProperties() {
        return maxProperties;
    }

    public void setMaxProperties(Integer maxProperties) {
        this.maxProperties = maxProperties;
    }
}
