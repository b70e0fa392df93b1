/*
 * Model form of a GraphQL boolean literal that copies its flag and comments to and from
 * graphql-java's BooleanValue.
 */
package com.zallador.apigateway.api.model.graphql;

import graphql.language.BooleanValue;

import io.swagger.annotations.ApiModelProperty;

import java.util.List;

public class GqlBooleanValue extends GqlAbstractNode implements GqlScalarValue {

    private static final long serialVersionUID = 7374678669240129875L;

    @ApiModelProperty("Boolean value")
    private boolean value;

    public GqlBooleanValue() {
    }

    public GqlBooleanValue(boolean value, List<GqlComment> comments) {
        super(comments);
        this.value = value;
    }

    public boolean isValue() {
        return value;
    }

    public void setValue(boolean value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return "GqlBooleanValue{" +
            "value=" + value +
            ", comments=" + comments +
            '}';
    }

    @Override
    public BooleanValue eject(GqlModelEjector.Options options) {
        // Builds a new BooleanValue from the current flag and the converted comments.
        return BooleanValue.newBooleanValue()
            .value(value)
            .comments(ejectComments(options))
            .build();
    }

    @Override
    public void inject(Object object) {
        // Non-BooleanValue input is ignored; otherwise both the flag and the comment list are
        // overwritten.
        if (!(object instanceof BooleanValue)) return;
        BooleanValue guest = (BooleanValue) object;
        setValue(guest.isValue());
        injectComments(guest);
    }
}
