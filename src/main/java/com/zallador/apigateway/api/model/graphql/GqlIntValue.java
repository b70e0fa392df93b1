package com.zallador.apigateway.api.model.graphql;

import com.zallador.apigateway.api.model.graphql.GqlModelEjector.Options;

import graphql.language.IntValue;

import io.swagger.annotations.ApiModelProperty;

import java.math.BigInteger;
import java.util.List;

/**
 * This represents an integer value
 */
public class GqlIntValue extends GqlAbstractNode implements GqlScalarValue {

    /** Serial version UID */
    private static final long serialVersionUID = -2979147482712924473L;

    /**
     * BigInteger holds literals of any size without overflow. For example, 9223372036854775808,
     * one above Long.MAX_VALUE, is kept exactly.
     */
    @ApiModelProperty(value = "Integer value")
    private BigInteger value;

    /**
     * Creates an int value
     */
    public GqlIntValue() {
        super();
    }

    /**
     * Creates an int value
     *
     * @param value The value
     */
    public GqlIntValue(BigInteger value) {
        // This constructor does not pass comments to the superclass.
        this.value = value;
    }

    /**
     * Creates an int value
     *
     * @param comments The list of comments
     * @param value The value
     */
    public GqlIntValue(List<GqlComment> comments, BigInteger value) {
        super(comments);
        this.value = value;
    }

    /**
     * Gets the value
     *
     * @return the value
     */
    public BigInteger getValue() {
        return value;
    }

    /**
     * Sets the value
     *
     * @param value the value
     */
    public void setValue(BigInteger value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return "GqlIntValue{" +
            "value=" + value +
            ", comments=" + comments +
            '}';
    }

    @Override
    public IntValue eject(Options options) {
        return IntValue
            .newIntValue()
            .value(value)
            .comments(ejectComments(options))
            .build();
    }

    @Override
    public void inject(Object object) {
        // A guest of any other type, or null, is ignored and the current value stays.
        if (!(object instanceof IntValue)) return;
        IntValue guest = (IntValue) object;
        setValue(guest.getValue());
        injectComments(guest);
    }
}
