package com.zallador.apigateway.api.model.graphql;

import com.zallador.apigateway.api.model.graphql.GqlModelEjector.Options;

import graphql.language.FloatValue;

import io.swagger.annotations.ApiModelProperty;

import java.math.BigDecimal;
import java.util.List;

/**
 * This represents a float value
 */
public class GqlFloatValue extends GqlAbstractNode implements GqlScalarValue {

    /** Serial version UID */
    private static final long serialVersionUID = 6962512892808545841L;

    /**
     * BigDecimal keeps the literal exact. For example, 0.1 stays 0.1 rather than becoming the
     * nearest double.
     */
    @ApiModelProperty(value = "Decimal value")
    private BigDecimal value;

    /**
     * Creates a float value
     */
    public GqlFloatValue() {
        super();
    }

    /**
     * Creates a float value
     *
     * @param comments The list of comments
     * @param value The value
     */
    public GqlFloatValue(List<GqlComment> comments, BigDecimal value) {
        super(comments);
        this.value = value;
    }

    /**
     * Gets the value
     *
     * @return the value
     */
    public BigDecimal getValue() {
        return value;
    }

    /**
     * Sets the value
     *
     * @param value the value
     */
    public void setValue(BigDecimal value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return "GqlFloatValue{" +
            "value=" + value +
            ", comments=" + comments +
            '}';
    }

    @Override
    public FloatValue eject(Options options) {
        // The value is handed to the builder as it is, including null.
        return FloatValue
            .newFloatValue()
            .value(value)
            .comments(ejectComments(options))
            .build();
    }

    @Override
    public void inject(Object object) {
        // A guest of any other type, or null, is ignored and the current value stays.
        if (!(object instanceof FloatValue)) return;
        FloatValue guest = (FloatValue) object;
        setValue(guest.getValue());
        injectComments(guest);
    }
}
