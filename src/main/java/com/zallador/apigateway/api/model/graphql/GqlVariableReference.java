/*
 * Models a GraphQL variable reference used as a value, holding only its name and comments. It
 * converts to and from graphql-java's VariableReference node through eject and inject.
 */
package com.zallador.apigateway.api.model.graphql;

import graphql.language.VariableReference;

import io.swagger.annotations.ApiModelProperty;

import java.util.List;

/** Variable reference used as a value. */
public class GqlVariableReference extends GqlAbstractNode implements GqlValue, GqlNamedNode {

    private static final long serialVersionUID = -1614038296637925632L;

    @ApiModelProperty("Name of the variable reference")
    private String name;

    public GqlVariableReference() {
    }

    public GqlVariableReference(List<GqlComment> comments, String name) {
        super(comments);
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return "GqlVariableReference{" + "name='" + name + '\'' + ", comments=" + comments + '}';
    }

    /**
     * Builds a new VariableReference from the stored name and from the comments the inherited
     * helper produces for the given options.
     */
    @Override
    public VariableReference eject(GqlModelEjector.Options options) {
        return VariableReference.newVariableReference()
                .name(name)
                .comments(ejectComments(options))
                .build();
    }

    /**
     * Input of any other class, or null, is ignored and leaves the name and comments as they were.
     * A matching node overwrites both fields.
     */
    @Override
    public void inject(Object object) {
        if (!(object instanceof VariableReference)) {
            return;
        }
        VariableReference guest = (VariableReference) object;
        setName(guest.getName());
        injectComments(guest);
    }

}
