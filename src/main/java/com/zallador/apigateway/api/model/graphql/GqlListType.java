package com.zallador.apigateway.api.model.graphql;

import com.zallador.apigateway.api.model.graphql.GqlModelEjector.Options;

import graphql.language.ListType;
import graphql.language.Type;

import io.swagger.annotations.ApiModelProperty;

import java.util.List;

/**
 * The list type
 */
public class GqlListType extends GqlAbstractNode implements GqlType {

    /** Serial version UID */
    private static final long serialVersionUID = -5565557250311371945L;

    /**
     * The element type may itself be a GqlListType. For example, [[Int]] is a list type wrapping a
     * list type that wraps Int, and eject recurses through each level.
     */
    @ApiModelProperty(value = "Type")
    private GqlType type;

    /**
     * Creates a list type
     */
    public GqlListType() {
        super();
    }

    /**
     * Creates a list type
     *
     * @param type The type
     */
    public GqlListType(GqlType type) {
        this.type = type;
    }

    /**
     * Creates a list type
     *
     * @param type The type
     * @param comments The list of comments
     */
    public GqlListType(GqlType type, List<GqlComment> comments) {
        super(comments);
        this.type = type;
    }

    /**
     * Gets the type
     *
     * @return the type
     */
    public GqlType getType() {
        return type;
    }

    /**
     * Sets the type
     *
     * @param type the type
     */
    public void setType(GqlType type) {
        this.type = type;
    }

    @Override
    public String toString() {
        return "GqlListType{" +
            "type=" + type +
            ", comments=" + comments +
            '}';
    }

    @Override
    public ListType eject(Options options) {
        // The element type must be set, because a null type fails at its eject call here. Its
        // ejected form is cast to Type.
        return ListType
            .newListType()
            .type((Type) type.eject(options))
            .comments(ejectComments(options))
            .build();
    }

    @Override
    public void inject(Object object) {
        // A guest of any other type, or null, is ignored.
        if (!(object instanceof ListType)) return;
        ListType guest = (ListType) object;
        setType(injectType(guest.getType()));
        injectComments(guest);
    }
}
