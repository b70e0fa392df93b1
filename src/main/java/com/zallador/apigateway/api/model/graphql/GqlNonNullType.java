package com.zallador.apigateway.api.model.graphql;

import graphql.language.NonNullType;
import graphql.language.Type;

import io.swagger.annotations.ApiModelProperty;

import java.util.List;

/**
 * A class that represents the non null type.
 */

public class GqlNonNullType extends GqlAbstractNode implements GqlType {
    private static final long serialVersionUID = -1724829449809881603L;

    @ApiModelProperty(value = "Type")
    private GqlType type;

    public GqlNonNullType() {
    }

    public GqlNonNullType(GqlType type) {
        this.type = type;
    }

    public GqlNonNullType(GqlType type, List<GqlComment> comments) {
        super(comments);
        this.type = type;
    }

    public GqlType getType() {
        return type;
    }

    public void setType(GqlType type) {
        this.type = type;
    }

    @Override
    public String toString() {
        return "GqlNonNullType{" +
                "type=" + type +
                ", comments=" + comments +
                '}';
    }

    /**
     * Mapping GqlDSL entities to GraphQL DSL model
     *
     * @param options preprocessing options
     * @return outValue GraphQL model object
     */

    @Override
    public NonNullType eject(Options options) {
        // type must be set before ejecting, or this call fails. Its ejected form is cast to Type,
        // so it must be a GraphQL type node.
        return NonNullType.newNonNullType()
                .type((Type) type.eject(options))
                .comments(ejectComments(options))
                .build();
    }

    /**
     * Mapping GraphQL DSL model to GqlDsl entities
     *
     * @param object GraphQL model object which needs to be mapped
     */

    @Override
    public void inject(Object object) {
        // Any other object leaves this node unchanged.
        if (!(object instanceof NonNullType))
            return;

        NonNullType guest = (NonNullType) object;

        // The wrapped type is replaced with the injected one, not merged into it.
        setType(injectType(guest.getType()));
        injectComments(guest);
    }
}
