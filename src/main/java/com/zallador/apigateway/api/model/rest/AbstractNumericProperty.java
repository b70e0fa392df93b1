/*
 * Adds numeric bounds to the common property fields: minimum, maximum, multipleOf, and whether
 * each bound is exclusive. The Swagger constructor copies the common fields through
 * AbstractProperty, then copies the bounds only when the source is a Swagger numeric property.
 */
package com.zallador.apigateway.api.model.rest;

import java.math.BigDecimal;

public abstract class AbstractNumericProperty extends AbstractProperty {
    private static final long serialVersionUID = 1L;

    /**
     * BigDecimal keeps bounds such as 0.1 exact, and null means the bound is not set.
     */
    protected BigDecimal minimum;
    protected BigDecimal maximum;
    protected BigDecimal multipleOf;
    /**
     * Boolean objects, so unset can be told apart from false.
     */
    protected Boolean exclusiveMinimum;
    protected Boolean exclusiveMaximum;

    public AbstractNumericProperty() {
    }

    public AbstractNumericProperty(io.swagger.models.properties.Property property) {
        super(property);
        // For any other Swagger property, including null, the bounds stay null; instanceof is
        // false for null, so no separate check is needed.
        if (property instanceof io.swagger.models.properties.AbstractNumericProperty) {
            io.swagger.models.properties.AbstractNumericProperty numeric = (io.swagger.models.properties.AbstractNumericProperty) property;
            this.minimum = numeric.getMinimum();
            this.maximum = numeric.getMaximum();
            this.multipleOf = numeric.getMultipleOf();
            this.exclusiveMinimum = numeric.getExclusiveMinimum();
            this.exclusiveMaximum = numeric.getExclusiveMaximum();
        }
    }

    public BigDecimal getMinimum() {
        return minimum;
    }

    public void setMinimum(BigDecimal minimum) {
        this.minimum = minimum;
    }

    public BigDecimal getMaximum() {
        return maximum;
    }

    public void setMaximum(BigDecimal maximum) {
        this.maximum = maximum;
    }

    public BigDecimal getMultipleOf() {
        return multipleOf;
    }

    public void setMultipleOf(BigDecimal multipleOf) {
        this.multipleOf = multipleOf;
    }

    public Boolean getExclusiveMinimum() {
        return exclusiveMinimum;
    }

    public void setExclusiveMinimum(Boolean exclusiveMinimum) {
        this.exclusiveMinimum = exclusiveMinimum;
    }

    public Boolean getExclusiveMaximum() {
        return exclusiveMaximum;
    }

    public void setExclusiveMaximum(Boolean exclusiveMaximum) {
        this.exclusiveMaximum = exclusiveMaximum;
    }
}
