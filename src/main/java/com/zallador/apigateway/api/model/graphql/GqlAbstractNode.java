/*
 * Base for the Gql model nodes, holding their comment list and the shared helpers that turn
 * graphql-java nodes into model nodes and back. Subclasses call injectComments, injectValue and
 * injectType from their inject methods, and ejectComments when building graphql-java nodes. The
 * two factory helpers pick the model class that matches the runtime type of a graphql-java value
 * or type, then let that class copy its own fields.
 */
package com.zallador.apigateway.api.model.graphql;

import graphql.language.ArrayValue;
import graphql.language.BooleanValue;
import graphql.language.Comment;
import graphql.language.EnumValue;
import graphql.language.FloatValue;
import graphql.language.IntValue;
import graphql.language.ListType;
import graphql.language.Node;
import graphql.language.NonNullType;
import graphql.language.NullValue;
import graphql.language.ObjectValue;
import graphql.language.StringValue;
import graphql.language.Type;
import graphql.language.TypeName;
import graphql.language.Value;
import graphql.language.VariableReference;

import io.swagger.annotations.ApiModelProperty;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

public abstract class GqlAbstractNode implements GqlNode {

    private static final long serialVersionUID = -4814016282182953226L;

    @ApiModelProperty("List of comments")
    protected List<GqlComment> comments;

    protected GqlAbstractNode() {
    }

    protected GqlAbstractNode(List<GqlComment> comments) {
        this.comments = comments;
    }

    @Override
    public List<GqlComment> getComments() {
        return comments;
    }

    public void setComments(List<GqlComment> comments) {
        this.comments = comments;
    }

    /**
     * Converts each model comment in order; a null list gives an empty immutable list rather than
     * null.
     */
    protected List<Comment> ejectComments(GqlModelEjector.Options options) {
        if (comments == null)
            return Collections.emptyList();

        return comments.stream()
            .map(comment -> comment.eject(options))
            .collect(Collectors.toList());
    }

    protected void injectComments(Node node) {
        // Replaces rather than appends, so any comments held before injection are discarded.
        comments = new ArrayList<>();
        List<Comment> nodeComments = node.getComments();
        nodeComments.forEach(comment -> {
            GqlComment gqlComment = new GqlComment();
            gqlComment.inject(comment);
            comments.add(gqlComment);
        });
    }

    /**
     * Maps a graphql-java value to a new model value of the matching kind and fills it; for
     * example an IntValue yields a filled GqlIntValue. Any other value, or null, falls through
     * every test and returns null.
     */
    protected GqlValue injectValue(Value value) {
        GqlValue gqlValue = null;
        if (value instanceof ArrayValue) gqlValue = new GqlArrayValue();
        else if (value instanceof BooleanValue) gqlValue = new GqlBooleanValue();
        else if (value instanceof IntValue) gqlValue = new GqlIntValue();
        else if (value instanceof FloatValue) gqlValue = new GqlFloatValue();
        else if (value instanceof StringValue) gqlValue = new GqlStringValue();
        else if (value instanceof EnumValue) gqlValue = new GqlEnumValue();
        else if (value instanceof NullValue) gqlValue = new GqlNullValue();
        else if (value instanceof ObjectValue) gqlValue = new GqlObjectValue();
        else if (value instanceof VariableReference) gqlValue = new GqlVariableReference();
        if (gqlValue != null)
            gqlValue.inject(value);
        return gqlValue;
    }

    /**
     * Same dispatch for types: TypeName, ListType or NonNullType each get their model class, and
     * anything else, or null, returns null.
     */
    protected GqlType injectType(Type type) {
        GqlType gqlType = null;
        if (type instanceof TypeName) gqlType = new GqlTypeName();
        else if (type instanceof ListType) gqlType = new GqlListType();
        else if (type instanceof NonNullType) gqlType = new GqlNonNullType();
        if (gqlType != null)
            gqlType.inject(type);
        return gqlType;
    }
}
