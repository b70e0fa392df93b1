/*
 * Holds a plain type reference by name, such as a scalar or a named definition, and converts it to
 * and from graphql-java's TypeName node. eject builds a new TypeName from the name and comments,
 * and inject copies both back from a parsed node.
 */
package com.zallador.apigateway.api.model.graphql;

import graphql.language.TypeName;

import io.swagger.annotations.ApiModelProperty;

import java.util.List;

/** Default type reference (for example one of GraphQL scalar types) or reference to a specific type definition. */
public class GqlTypeName extends GqlAbstractNode implements GqlType, GqlNamedNode {

    private static final long serialVersionUID = -4136021345925457602L;

    @ApiModelProperty("Type")
    private String name;

    public GqlTypeName() {
    }

    public GqlTypeName(String name) {
        this.name = name;
    }

    public GqlTypeName(String name, List<GqlComment> comments) {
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
        return "GqlTypeName{" + "name='" + name + '\'' + ", comments=" + comments + '}';
    }

    /**
     * Builds a fresh TypeName on each call. The options are passed only to the inherited comment
     * helper, and the name is used exactly as stored.
     */
    @Override
    public TypeName eject(GqlModelEjector.Options options) {
        return TypeName.newTypeName()
                .name(name)
                .comments(ejectComments(options))
                .build();
    }

    /**
     * Input that is not a TypeName, including null, fails the instanceof check and returns without
     * changing anything. A matching node overwrites both the name and the comments.
     */
    @Override
    public void inject(Object object) {
        if (!(object instanceof TypeName)) {
            return;
        }
        TypeName guest = (TypeName) object;
        setName(guest.getName());
        injectComments(guest);
    }

}
