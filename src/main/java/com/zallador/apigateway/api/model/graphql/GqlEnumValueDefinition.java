package com.zallador.apigateway.api.model.graphql;

import com.zallador.apigateway.api.model.graphql.GqlModelEjector.Options;

import graphql.language.EnumValueDefinition;

import io.swagger.annotations.ApiModelProperty;

import java.util.ArrayList;
import java.util.List;

/**
 * The enum value definition
 */
public class GqlEnumValueDefinition extends GqlAbstractDescribedNode implements GqlDirectivesContainer, GqlNamedNode {

    /** Serial version UID */
    private static final long serialVersionUID = -6840675910664233467L;

    /**
     * Model counterpart of a graphql-java EnumValueDefinition. Directives stay null until they are
     * set or injected from a guest that carries them.
     */
    @ApiModelProperty(value = "Name of the enum value definition")
    private String name;

    @ApiModelProperty(value = "List of directives")
    private List<GqlDirective> directives;

    /**
     * Creates an enum value definition
     */
    public GqlEnumValueDefinition() {
        super();
    }

    /**
     * Creates an enum value definition
     *
     * @param name Name
     * @param directives The list of directives
     */
    public GqlEnumValueDefinition(String name, List<GqlDirective> directives) {
        // This constructor does not pass a description or comments to the superclass.
        this.name = name;
        this.directives = directives;
    }

    /**
     * Creates an enum value definition
     *
     * @param description The description
     * @param comments The list of comments
     * @param name Name
     * @param directives The list of directives
     */
    public GqlEnumValueDefinition(
        GqlDescription description,
        List<GqlComment> comments,
        String name,
        List<GqlDirective> directives) {
        super(description, comments);
        this.name = name;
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
        return "GqlEnumValueDefinition{" +
            "name='" + name + '\'' +
            ", directives=" + directives +
            ", description=" + description +
            ", comments=" + comments +
            '}';
    }

    @Override
    public EnumValueDefinition eject(Options options) {
        return EnumValueDefinition
            .newEnumValueDefinition()
            .name(name)
            .directives(ejectDirectives(options))
            .description(ejectDescription(options))
            .comments(ejectComments(options))
            .build();
    }

    @Override
    public void inject(Object object) {
        // A guest of any other type, or null, is ignored.
        if (!(object instanceof EnumValueDefinition)) return;
        EnumValueDefinition guest = (EnumValueDefinition) object;
        injectComments(guest);
        injectDescription(guest);
        setName(guest.getName());
        // Directives are rebuilt only when the guest carries a list. When the guest's list is
        // null, the current directives are kept as they are.
        if (guest.getDirectives() != null) {
            // The field is reset to an empty list before injectDirectives runs, so earlier
            // directives are dropped rather than merged.
            directives = new ArrayList<>();
            injectDirectives(guest);
        }
    }
}
