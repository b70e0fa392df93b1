/*
 * Ejects the stored interface definition as a graphql-java interface type extension node;
 * injection and all state are inherited from the parent class.
 */
package com.zallador.apigateway.api.model.graphql;

import com.zallador.apigateway.api.model.graphql.GqlModelEjector.Options;

import graphql.language.InterfaceTypeExtensionDefinition;

/**
 * The interface type extension definition
 */
public class GqlInterfaceTypeExtensionDefinition extends GqlInterfaceTypeDefinition {

    private static final long serialVersionUID = -6144993192028783919L;

    /**
     * Creates an interface type extension definition
     */
    public GqlInterfaceTypeExtensionDefinition() {
        super();
    }

    @Override
    public InterfaceTypeExtensionDefinition eject(Options options) {
        // Fields are filtered by ejectFieldDefinition, which drops disabled fields unless the
        // options include them; no description is set.
        return InterfaceTypeExtensionDefinition.newInterfaceTypeExtensionDefinition()
            .name(getName())
            .implementz(ejectImplements(options))
            .directives(ejectDirectives(options))
            .definitions(ejectFieldDefinition(options))
            .comments(ejectComments(options))
            .build();
    }
}
