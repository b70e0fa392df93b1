/*
 * Enum type extension in the model: it reuses every field and the inject logic of
 * GqlEnumTypeDefinition and changes only eject, which builds a graphql-java
 * EnumTypeExtensionDefinition.
 */
package com.zallador.apigateway.api.model.graphql;

import graphql.language.EnumTypeExtensionDefinition;
import graphql.language.EnumValueDefinition;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

public class GqlEnumTypeExtensionDefinition extends GqlEnumTypeDefinition {

    private static final long serialVersionUID = 2158348638489438430L;

    @Override
    public EnumTypeExtensionDefinition eject(GqlModelEjector.Options options) {
        // A null value-definition list ejects as an empty list, as in the parent.
        List<EnumValueDefinition> enumValueDefinitionz = Collections.emptyList();
        if (getEnumValueDefinitions() != null) {
            enumValueDefinitionz = getEnumValueDefinitions().stream().map(def -> def.eject(options)).collect(Collectors.toList());
        }
        // The builder gets the name, value definitions, directives and comments; no description is
        // passed.
        return EnumTypeExtensionDefinition.newEnumTypeExtensionDefinition()
            .name(getName())
            .enumValueDefinitions(enumValueDefinitionz)
            .directives(ejectDirectives(options))
            .comments(ejectComments(options))
            .build();
    }
}
