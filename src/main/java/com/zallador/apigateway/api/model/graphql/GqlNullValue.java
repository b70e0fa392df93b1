package com.zallador.apigateway.api.model.graphql;

import graphql.language.NullValue;

import java.util.List;

/**
 * This is a representation of a null value.
 */

public class GqlNullValue extends GqlAbstractNode implements GqlValue {
    private static final long serialVersionUID = -3473036751509260578L;

    public GqlNullValue() {
    }

    public GqlNullValue(List<GqlComment> comments) {
        super(comments);
    }

    @Override
    public String toString() {
        return "GqlNullValue{" +
                "comments=" + comments +
                '}';
    }

    /**
     * Mapping GqlDSL entities to GraphQL DSL model
     *
     * @param options preprocessing options
     * @return outValue GraphQL model object
     */

    @Override
    public NullValue eject(Options options) {
        // Only comments are mapped, because a null value has no other content.
        return NullValue.newNullValue()
                .comments(ejectComments(options))
                .build();
    }

    @Override
    public void inject(Object object) {
        // Any other object is ignored, and this node keeps its comments.
        if (!(object instanceof NullValue))
            return;

        NullValue guest = (NullValue) object;

        injectComments(guest);
    }
}
