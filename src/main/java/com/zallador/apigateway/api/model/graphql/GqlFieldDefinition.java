package com.zallador.apigateway.api.model.graphql;

import com.zallador.apigateway.api.model.graphql.GqlModelEjector.Options;

import graphql.language.FieldDefinition;
import graphql.language.InputValueDefinition;
import graphql.language.Type;

import io.swagger.annotations.ApiModelProperty;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

/**
 * The field definition
 */
public class GqlFieldDefinition extends GqlAbstractDescribedNode implements GqlDirectivesContainer, GqlNamedNode {

    /** Serial version UID */
    private static final long serialVersionUID = -1833891045511972650L;

    /**
     * Model counterpart of a graphql-java FieldDefinition, plus an enabled flag that the
     * containing type uses to decide whether this field is ejected.
     */
    @ApiModelProperty(value = "Name of the field definition")
    private String name;

    @ApiModelProperty(value = "Type of the field definition")
    private GqlType type;

    @ApiModelProperty(value = "List of input value type definitions")
    private List<GqlInputValueDefinition> inputValueDefinitions;

    @ApiModelProperty(value = "List of directives")
    private List<GqlDirective> directives;

    /**
     * Fields start enabled. ejectFieldDefinition leaves a disabled field out unless the options
     * ask for disabled fields. Injection never changes this flag.
     */
    @ApiModelProperty(value = "Flag to specify if this field is enabled or not")
    private boolean enabled = true;

    /**
     * Creates a field definition
     */
    public GqlFieldDefinition() {
        super();
    }

    /**
     * Creates a field definition
     *
     * @param name The name
     * @param type The type
     * @param inputValueDefinitions The list of gql input value definitions
     * @param directives The list of directives
     */
    public GqlFieldDefinition(
        String name,
        GqlType type,
        List<GqlInputValueDefinition> inputValueDefinitions,
        List<GqlDirective> directives) {
        // This constructor does not pass a description or comments to the superclass, and enabled
        // stays true.
        this.name = name;
        this.type = type;
        this.inputValueDefinitions = inputValueDefinitions;
        this.directives = directives;
    }

    /**
     * Creates a field definition
     *
     * @param description The description
     * @param comments The list of comments
     * @param name The name
     * @param type The type
     * @param inputValueDefinitions The list of gql input value definitions
     * @param directives The list of gql directives
     */
    public GqlFieldDefinition(
        GqlDescription description,
        List<GqlComment> comments,
        String name,
        GqlType type,
        List<GqlInputValueDefinition> inputValueDefinitions,
        List<GqlDirective> directives) {
        super(description, comments);
        this.name = name;
        this.type = type;
        this.inputValueDefinitions = inputValueDefinitions;
        this.directives = directives;
    }

    /**
     * Gets the enabled flag
     *
     * @return the enabled flag
     */
    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Sets the enabled flag
     *
     * @param enabled the enabled
     */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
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
        return "GqlFieldDefinition{" +
            "name='" + name + '\'' +
            ", type=" + type +
            ", inputValueDefinitions=" + inputValueDefinitions +
            ", directives=" + directives +
            ", description=" + description +
            ", comments=" + comments +
            ", enabled=" + enabled +
            '}';
    }

    @Override
    public FieldDefinition eject(Options options) {
        // A null argument list ejects as an empty list, so the builder is never handed null.
        List<InputValueDefinition> inputValueDefinitionz = Collections.emptyList();
        if (inputValueDefinitions != null)
            inputValueDefinitionz = inputValueDefinitions
                .stream()
                .map(inputValueDefinition -> inputValueDefinition.eject(options))
                .collect(Collectors.toList());
        // The type must be set before ejecting, because a null type fails at its eject call. Its
        // ejected form is cast to Type. The enabled flag is not part of the ejected node.
        return FieldDefinition
            .newFieldDefinition()
            .name(name)
            .type((Type) type.eject(options))
            .inputValueDefinitions(inputValueDefinitionz)
            .directives(ejectDirectives(options))
            .description(ejectDescription(options))
            .comments(ejectComments(options))
            .build();
    }

    @Override
    public void inject(Object object) {
        // A guest of any other type, or null, is ignored.
        if (!(object instanceof FieldDefinition)) return;
        FieldDefinition guest = (FieldDefinition) object;
        injectComments(guest);
        injectDescription(guest);
        setName(guest.getName());
        setType(injectType(guest.getType()));
        // The arguments are replaced with fresh model nodes, one per guest argument, in the
        // guest's order. When the guest's list is null, the current arguments are kept.
        if (guest.getInputValueDefinitions() != null) {
            inputValueDefinitions = new ArrayList<>();
            guest.getInputValueDefinitions().forEach(argument -> {
                GqlInputValueDefinition gqlInputValueDefinition = new GqlInputValueDefinition();
                gqlInputValueDefinition.inject(argument);
                inputValueDefinitions.add(gqlInputValueDefinition);
            });
        }
        // Directives follow the same rule: they are reset only when the guest carries a list.
        if (guest.getDirectives() != null) {
            directives = new ArrayList<>();
            injectDirectives(guest);
        }
    }
}
