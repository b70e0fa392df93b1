package com.zallador.apigateway.api.model.graphql;

import com.zallador.apigateway.api.model.graphql.GqlModelEjector.Options;

import graphql.language.InputValueDefinition;
import graphql.language.Type;
import graphql.language.Value;

import io.swagger.annotations.ApiModelProperty;

import java.util.ArrayList;
import java.util.List;

/**
 * The input value definition
 */
public class GqlInputValueDefinition extends GqlAbstractDescribedNode implements GqlDirectivesContainer, GqlNamedNode {

    /** Serial version UID */
    private static final long serialVersionUID = -623766658017793958L;

    /**
     * Model counterpart of a graphql-java InputValueDefinition.
     */
    @ApiModelProperty(value = "Name of the input value definition")
    private String name;

    @ApiModelProperty(value = "Type of the input value definition")
    private GqlType type;

    /**
     * Null means there is no default value, and eject then passes null to the builder.
     */
    @ApiModelProperty(value = "Value of the input value definition")
    private GqlValue defaultValue;

    @ApiModelProperty(value = "List of directives")
    private List<GqlDirective> directives;

    /**
     * Creates an input value definition
     */
    public GqlInputValueDefinition() {
        super();
    }

    /**
     * Creates an input value definition
     *
     * @param name The name
     * @param type The type
     * @param defaultValue The value
     * @param directives The list of directives
     */
    public GqlInputValueDefinition(String name, GqlType type, GqlValue defaultValue, List<GqlDirective> directives) {
        // This constructor does not pass a description or comments to the superclass.
        this.name = name;
        this.type = type;
        this.defaultValue = defaultValue;
        this.directives = directives;
    }

    /**
     * Creates an input value definition
     *
     * @param name The name
     * @param type The type
     * @param defaultValue The value
     * @param directives The list of directives
     * @param description The description
     * @param comments The list of comments
     */
    public GqlInputValueDefinition(
        String name,
        GqlType type,
        GqlValue defaultValue,
        List<GqlDirective> directives,
        GqlDescription description,
        List<GqlComment> comments) {
        super(description, comments);
        this.name = name;
        this.type = type;
        this.defaultValue = defaultValue;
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
     * Gets the default value
     *
     * @return the default value
     */
    public GqlValue getDefaultValue() {
        return defaultValue;
    }

    /**
     * Sets the default value
     *
     * @param defaultValue the default value
     */
    public void setDefaultValue(GqlValue defaultValue) {
        this.defaultValue = defaultValue;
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
        return "GqlInputValueDefinition{" +
            "name='" + name + '\'' +
            ", type=" + type +
            ", defaultValue=" + defaultValue +
            ", directives=" + directives +
            ", description=" + description +
            ", comments=" + comments +
            '}';
    }

    @Override
    public InputValueDefinition eject(Options options) {
        // A default is ejected and cast to Value only when one is set. Otherwise null stays null,
        // and the built node has no default.
        Value defaultVal = defaultValue != null ? (Value) defaultValue.eject(options) : null;
        // The type must be set, because a null type fails at its eject call here.
        return InputValueDefinition
            .newInputValueDefinition()
            .name(name)
            .type((Type) type.eject(options))
            .defaultValue(defaultVal)
            .directives(ejectDirectives(options))
            .description(ejectDescription(options))
            .comments(ejectComments(options))
            .build();
    }

    @Override
    public void inject(Object object) {
        // A guest of any other type, or null, is ignored.
        if (!(object instanceof InputValueDefinition)) return;
        InputValueDefinition guest = (InputValueDefinition) object;
        injectComments(guest);
        injectDescription(guest);
        setName(guest.getName());
        setType(injectType(guest.getType()));
        // injectValue receives whatever default the guest returns, including null.
        setDefaultValue(injectValue(guest.getDefaultValue()));
        // Directives are reset and reinjected only when the guest carries a list.
        if (guest.getDirectives() != null) {
            directives = new ArrayList<>();
            injectDirectives(guest);
        }
    }
}
