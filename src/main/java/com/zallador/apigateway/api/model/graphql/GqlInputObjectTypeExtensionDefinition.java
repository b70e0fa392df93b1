/*
 * Turns the stored input object definition into a graphql-java input object type extension node,
 * reusing the name, input value definitions, directives and comments kept by the parent class.
 * Injection is inherited, so only the ejected node kind differs, and no description is passed to
 * the extension builder.
 */
package com.zallador.apigateway.api.model.graphql;

import com.zallador.apigateway.api.model.graphql.GqlModelEjector.Options;

import graphql.language.InputObjectTypeExtensionDefinition;
import graphql.language.InputValueDefinition;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

/**
 * The input object type extension definition
 */
public class GqlInputObjectTypeExtensionDefinition extends GqlInputObjectTypeDefinition {

    private static final long serialVersionUID = 5794016914014575095L;

    /**
     * Creates an input object type extension definition
     */
    public GqlInputObjectTypeExtensionDefinition() {
        super();
    }

    @Override
    public InputObjectTypeExtensionDefinition eject(Options options) {
        // An unset list ejects as an empty list, so the builder never gets null here.
        List<InputValueDefinition> inputValueDefinitionz = Collections.emptyList();
        if (getInputValueDefinitions() != null)
            inputValueDefinitionz = getInputValueDefinitions()
                .stream()
                .map(inputValueDefinition -> inputValueDefinition.eject(options))
                .collect(Collectors.toList());
        // Parent fields are private, so values are read through getters.
        return InputObjectTypeExtensionDefinition
            .newInputObjectTypeExtensionDefinition()
            .name(getName())
            .inputValueDefinitions(inputValueDefinitionz)
            .directives(ejectDirectives(options))
            .comments(ejectComments(options))
            .build();
    }
}
