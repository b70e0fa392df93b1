package com.zallador.apigateway.api.model.graphql;

import com.zallador.apigateway.api.model.graphql.GqlModelEjector.Options;

import graphql.language.InterfaceTypeDefinition;

import io.swagger.annotations.ApiModelProperty;

import java.util.ArrayList;
import java.util.List;

/**
 * The interface type definition
 */
public class GqlInterfaceTypeDefinition extends GqlAbstractDescribedNode implements GqlImplementingTypeDefinition {

    /** Serial version UID */
    private static final long serialVersionUID = -4232105357889727481L;

    /**
     * Model counterpart of a graphql-java InterfaceTypeDefinition. The list fields stay null until
     * they are set or injected from a guest that carries them.
     */
    @ApiModelProperty(value = "Name of the interface type definition")
    private String name;

    @ApiModelProperty(value = "List of types this interface implements")
    private List<GqlType> implementz;

    @ApiModelProperty(value = "List of directives")
    private List<GqlDirective> directives;

    /**
     * Each field carries its own enabled flag, which decides whether ejectFieldDefinition includes
     * it.
     */
    @ApiModelProperty(value = "List of field definitions")
    private List<GqlFieldDefinition> fieldDefinitions;

    /**
     * Creates an interface type definition
     */
    public GqlInterfaceTypeDefinition() {
        super();
    }

    /**
     * Creates an interface type definition
     *
     * @param description The description
     * @param comments The list of comments
     * @param name The name
     * @param implementz The list of types
     * @param directives The list of directives
     * @param fieldDefinitions The list of field definitions
     */
    public GqlInterfaceTypeDefinition(
        GqlDescription description,
        List<GqlComment> comments,
        String name,
        List<GqlType> implementz,
        List<GqlDirective> directives,
        List<GqlFieldDefinition> fieldDefinitions) {
        super(description, comments);
        this.name = name;
        this.implementz = implementz;
        this.directives = directives;
        this.fieldDefinitions = fieldDefinitions;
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
     * Gets the list of types
     *
     * @return the list of types
     */
    public List<GqlType> getImplements() {
        return implementz;
    }

    /**
     * Sets the list of types
     *
     * @param implementz the list of types
     */
    public void setImplements(List<GqlType> implementz) {
        this.implementz = implementz;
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

    /**
     * Gets the list of field definitions
     *
     * @return the field definitions
     */
    public List<GqlFieldDefinition> getFieldDefinitions() {
        return fieldDefinitions;
    }

    /**
     * Sets the list of field definitions
     *
     * @param fieldDefinitions the field definitions
     */
    public void setFieldDefinitions(List<GqlFieldDefinition> fieldDefinitions) {
        this.fieldDefinitions = fieldDefinitions;
    }

    @Override
    public String toString() {
        return "GqlInterfaceTypeDefinition{" +
            "name='" + name + '\'' +
            ", implementz=" + implementz +
            ", directives=" + directives +
            ", fieldDefinitions=" + fieldDefinitions +
            ", description=" + description +
            ", comments=" + comments +
            '}';
    }

    @Override
    public InterfaceTypeDefinition eject(Options options) {
        // Disabled fields are dropped here unless the options include them, and null lists eject
        // as empty lists.
        return InterfaceTypeDefinition
            .newInterfaceTypeDefinition()
            .name(name)
            .implementz(ejectImplements(options))
            .directives(ejectDirectives(options))
            .definitions(ejectFieldDefinition(options))
            .description(ejectDescription(options))
            .comments(ejectComments(options))
            .build();
    }

    @Override
    public void inject(Object object) {
        // A guest of any other type, or null, is ignored. InterfaceTypeExtensionDefinition extends
        // InterfaceTypeDefinition in graphql-java, so extension nodes pass this check too.
        if (!(object instanceof InterfaceTypeDefinition)) return;
        InterfaceTypeDefinition guest = (InterfaceTypeDefinition) object;
        injectComments(guest);
        injectDescription(guest);
        setName(guest.getName());
        // Each list is rebuilt only when the guest carries one. Otherwise the current list is
        // kept.
        if (guest.getImplements() != null) {
            implementz = new ArrayList<>();
            guest.getImplements().forEach(implement -> implementz.add(injectType(implement)));
        }
        if (guest.getDirectives() != null) {
            directives = new ArrayList<>();
            injectDirectives(guest);
        }
        if (guest.getFieldDefinitions() != null) {
            // This must be set before injectFieldDefinition runs, because that method appends
            // through getFieldDefinitions() and would fail on null. Every injected field starts
            // enabled, so earlier disabled flags are lost.
            fieldDefinitions = new ArrayList<>();
            injectFieldDefinition(guest);
        }
    }
}
