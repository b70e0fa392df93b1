/*
 * Holds one GraphQL object type definition (its name, implemented types, directives and field
 * definitions, plus the description and comments kept by the described-node base) and converts it
 * to and from the graphql-java ObjectTypeDefinition. eject builds a new graphql-java node through
 * its builder, handing each part to a conversion helper inherited from the base. inject works the
 * other way, overwriting this instance's fields from a given node. The extension subclass reuses
 * these fields and the inject logic.
 */
package com.zallador.apigateway.api.model.graphql;

import graphql.language.ObjectTypeDefinition;

import io.swagger.annotations.ApiModelProperty;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A class that represents the object type definition.
 */

public class GqlObjectTypeDefinition extends GqlAbstractDescribedNode implements GqlImplementingTypeDefinition {
    private static final long serialVersionUID = 4837474208991510608L;

    @ApiModelProperty(value = "Name of the object type definition")
    private String name;
    @ApiModelProperty(value = "List of types this interface implements")
    private List<GqlType> implementz;
    @ApiModelProperty(value = "List of directives")
    private List<GqlDirective> directives;
    /**
     * May hold null; the getter then reports an empty list, but toString prints the raw null.
     */
    @ApiModelProperty(value = "List of field definitions")
    private List<GqlFieldDefinition> fieldDefinitions;

    public GqlObjectTypeDefinition() {
    }

    public GqlObjectTypeDefinition(GqlDescription description,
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

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public List<GqlType> getImplements() {
        return implementz;
    }

    public void setImplements(List<GqlType> implementz) {
        this.implementz = implementz;
    }

    @Override
    public List<GqlDirective> getDirectives() {
        return directives;
    }

    public void setDirectives(List<GqlDirective> directives) {
        this.directives = directives;
    }

    @Override
    public List<GqlFieldDefinition> getFieldDefinitions() {
        // Returning Collections.emptyList() lets callers iterate without a null check, but that
        // list is immutable, so adding to it throws UnsupportedOperationException while the field
        // is unset.
        if (fieldDefinitions == null)
            return Collections.emptyList();
        return fieldDefinitions;
    }

    public void setFieldDefinitions(List<GqlFieldDefinition> fieldDefinitions) {
        this.fieldDefinitions = fieldDefinitions;
    }

    @Override
    public String toString() {
        return "GqlObjectTypeDefinition{" +
                "name='" + name + '\'' +
                ", implementz=" + implementz +
                ", directives=" + directives +
                ", fieldDefinitions=" + fieldDefinitions +
                ", description=" + description +
                ", comments=" + comments +
                '}';
    }

    /**
     * Mapping GqlDSL entities to GraphQL DSL model
     *
     * @param options preprocessing options
     * @return outValue GraphQL model object
     */

    @Override
    public ObjectTypeDefinition eject(Options options) {
        // Unlike the extension subclass, which omits it, this builder also carries the
        // description.
        return ObjectTypeDefinition.newObjectTypeDefinition()
                .name(name)
                .implementz(ejectImplements(options))
                .directives(ejectDirectives(options))
                .fieldDefinitions(ejectFieldDefinition(options))
                .description(ejectDescription(options))
                .comments(ejectComments(options))
                .build();
    }

    /**
     * Mapping GraphQL DSL model to GqlDsl entities
     *
     * @param object GraphQL model object which needs to be mapped
     */

    @Override
    public void inject(Object object) {
        // Any other object, including null, is ignored and leaves this instance unchanged.
        if (!(object instanceof ObjectTypeDefinition)) {
            return;
        }

        ObjectTypeDefinition guest = (ObjectTypeDefinition) object;

        injectComments(guest);
        injectDescription(guest);
        // The name is always overwritten, so a guest without a name sets it to null.
        setName(guest.getName());

        // A list is replaced only when the guest supplies one; if the guest returns null, the
        // previous value stays in place. Each guest type is converted by injectType and appended
        // in the same order.
        if (guest.getImplements() != null) {
            implementz = new ArrayList<>();
            guest.getImplements().forEach(implement -> implementz.add(injectType(implement)));
        }

        if (guest.getDirectives() != null) {
            // A new empty list is assigned before injectDirectives runs, so directives from an
            // earlier inject do not carry over; filling the list is left to that helper.
            directives = new ArrayList<>();
            injectDirectives(guest);
        }

        if (guest.getFieldDefinitions() != null) {
            // Same reset as for directives: any earlier field definitions are discarded before
            // injectFieldDefinition(guest) runs.
            fieldDefinitions = new ArrayList<>();
            injectFieldDefinition(guest);
        }
    }
}
