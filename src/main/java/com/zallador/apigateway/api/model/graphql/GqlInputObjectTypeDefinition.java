package com.zallador.apigateway.api.model.graphql;

import com.zallador.apigateway.api.model.graphql.GqlModelEjector.Options;

import graphql.language.InputObjectTypeDefinition;
import graphql.language.InputValueDefinition;

import io.swagger.annotations.ApiModelProperty;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

/**
 * The input object type definition
 */
public class GqlInputObjectTypeDefinition extends GqlAbstractDescribedNode implements GqlTypeDefinition {

    /** Serial version UID */
    private static final long serialVersionUID = 2370586321843290929L;

    /**
     * Model counterpart of a graphql-java InputObjectTypeDefinition.
     * GqlInputObjectTypeExtensionDefinition reuses its fields and its injection.
     */
    @ApiModelProperty(value = "Name of the input object type definition")
    private String name;

    @ApiModelProperty(value = "List of input value type definitions")
    private List<GqlInputValueDefinition> inputValueDefinitions;

    @ApiModelProperty(value = "List of directives")
    private List<GqlDirective> directives;

    /**
     * Creates an input object type definition
     */
    public GqlInputObjectTypeDefinition() {
        super();
    }

    /**
     * Creates an input object type definition
     *
     * @param description The description
     * @param comments The list of comments
     * @param name The name
     * @param inputValueDefinitions The list of gql input value definitions
     * @param directives The list of directives
     */
    public GqlInputObjectTypeDefinition(
        GqlDescription description,
        List<GqlComment> comments,
        String name,
        List<GqlInputValueDefinition> inputValueDefinitions,
        List<GqlDirective> directives) {
        super(description, comments);
        this.name = name;
        this.inputValueDefinitions = inputValueDefinitions;
        this.directives = directives;
    }

    /**
     * Gets the name
     *
     * @return the name
     */
    public String getName() {
        return name;
    }

    /**
     * Sets the name
     *
     * @param name the name
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * Gets the list of gql input value definitions
     *
     * @return the input value definitions
     */
    public List<GqlInputValueDefinition> getInputValueDefinitions() {
        return inputValueDefinitions;
    }

    /**
     * Sets the list of gql input value definitions
     *
     * @param inputValueDefinitions the input value definitions
     */
    public void setInputValueDefinitions(List<GqlInputValueDefinition> inputValueDefinitions) {
        this.inputValueDefinitions = inputValueDefinitions;
    }

    /**
     * Gets the list of directives
     *
     * @return the directives
     */
    public List<GqlDirective> getDirectives() {
        return directives;
    }

    /**
     * Sets the list of directives
     *
     * @param directives the directives
     */
    public void setDirectives(List<GqlDirective> directives) {
        this.directives = directives;
    }

    @Override
    public String toString() {
        return "GqlInputObjectTypeDefinition{" +
            "name='" + name + '\'' +
            ", inputValueDefinitions=" + inputValueDefinitions +
            ", directives=" + directives +
            ", description=" + description +
            ", comments=" + comments +
            '}';
    }

    @Override
    public InputObjectTypeDefinition eject(Options options) {
        // A null list ejects as an empty list. Input values have no enabled flag, so none are
        // filtered out here.
        List<InputValueDefinition> inputValueDefinitionz = Collections.emptyList();
        if (inputValueDefinitions != null)
            inputValueDefinitionz = inputValueDefinitions
                .stream()
                .map(inputValueDefinition -> inputValueDefinition.eject(options))
                .collect(Collectors.toList());
        return InputObjectTypeDefinition
            .newInputObjectDefinition()
            .name(name)
            .inputValueDefinitions(inputValueDefinitionz)
            .directives(ejectDirectives(options))
            .description(ejectDescription(options))
            .comments(ejectComments(options))
            .build();
    }

    @Override
    public void inject(Object object) {
        // A guest of any other type, or null, is ignored. InputObjectTypeExtensionDefinition
        // extends InputObjectTypeDefinition in graphql-java, so extension nodes pass this check
        // too.
        if (!(object instanceof InputObjectTypeDefinition)) return;
        InputObjectTypeDefinition guest = (InputObjectTypeDefinition) object;
        injectComments(guest);
        injectDescription(guest);
        setName(guest.getName());
        // The input values are replaced with fresh model nodes, one per guest entry, in the
        // guest's order. When the guest's list is null, the current values are kept.
        if (guest.getInputValueDefinitions() != null) {
            inputValueDefinitions = new ArrayList<>();
            guest.getInputValueDefinitions().forEach(argument -> {
                GqlInputValueDefinition gqlInputValueDefinition = new GqlInputValueDefinition();
                gqlInputValueDefinition.inject(argument);
                inputValueDefinitions.add(gqlInputValueDefinition);
            });
        }
        // Directives are reset and reinjected only when the guest carries a list.
        if (guest.getDirectives() != null) {
            directives = new ArrayList<>();
            injectDirectives(guest);
        }
    }
}
