/*
 * Represents a GraphQL union type extension. It inherits the parent's fields and inject logic and
 * overrides only eject, so that it produces graphql-java's UnionTypeExtensionDefinition.
 */
package com.zallador.apigateway.api.model.graphql;

import graphql.language.Type;
import graphql.language.UnionTypeExtensionDefinition;

import java.util.List;
import java.util.stream.Collectors;

public class GqlUnionTypeExtensionDefinition extends GqlUnionTypeDefinition {

    private static final long serialVersionUID = 1841576790556215329L;

    /**
     * Member types are ejected as in the parent and must likewise be non-null. Unlike the parent,
     * no description is passed to the builder, so only the name, members, directives and comments
     * are carried over.
     */
    @Override
    public UnionTypeExtensionDefinition eject(GqlModelEjector.Options options) {
        List<Type> memberTypez = getMemberTypes().stream()
                .map(type -> (Type) type.eject(options))
                .collect(Collectors.toList());
        return UnionTypeExtensionDefinition.newUnionTypeExtensionDefinition()
                .name(getName())
                .memberTypes(memberTypez)
                .directives(ejectDirectives(options))
                .comments(ejectComments(options))
                .build();
    }

}
