package com.zallador.apigateway.api.model.graphql;

import graphql.language.ObjectTypeExtensionDefinition;

/**
 * This class extends GqlObjectTypeDefinition to represent the object type extension.
 */

public class GqlObjectTypeExtensionDefinition extends GqlObjectTypeDefinition {
    private static final long serialVersionUID = -8969988348366621013L;

    /**
     * Mapping GqlDSL entities to GraphQL DSL model
     *
     * @param options preprocessing options
     * @return outValue GraphQL model object
     */

    @Override
    public ObjectTypeExtensionDefinition eject(Options options) {
        // getName() is used because the name field is private to the parent. The inherited inject
        // accepts extensions, since ObjectTypeExtensionDefinition is an ObjectTypeDefinition.
        return ObjectTypeExtensionDefinition.newObjectTypeExtensionDefinition()
                .name(getName())
                .implementz(ejectImplements(options))
                .directives(ejectDirectives(options))
                .fieldDefinitions(ejectFieldDefinition(options))
                .comments(ejectComments(options))
                .build();
    }
}
