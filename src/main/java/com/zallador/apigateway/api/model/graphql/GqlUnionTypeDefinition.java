/*
 * Models a GraphQL union type definition and converts it to and from graphql-java's
 * UnionTypeDefinition. inject fills the name, comments, description, member types and directives
 * from a parsed node, and eject rebuilds a node from the stored fields. Member types are held as
 * GqlType, so each one can eject itself, and the extension subclass reuses these fields and the
 * inject logic.
 */
package com.zallador.apigateway.api.model.graphql;

import graphql.language.Type;
import graphql.language.UnionTypeDefinition;

import io.swagger.annotations.ApiModelProperty;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

public class GqlUnionTypeDefinition extends GqlAbstractDescribedNode implements GqlTypeDefinition {

    private static final long serialVersionUID = -6634222620739376910L;

    @ApiModelProperty("Name of the union type definition")
    private String name;
    @ApiModelProperty("The list union types")
    private List<GqlType> memberTypes;
    @ApiModelProperty("List of directives")
    private List<GqlDirective> directives;

    public GqlUnionTypeDefinition() {
    }

    public GqlUnionTypeDefinition(GqlDescription description, List<GqlComment> comments, String name, List<GqlType> memberTypes, List<GqlDirective> directives) {
        super(description, comments);
        this.name = name;
        this.memberTypes = memberTypes;
        this.directives = directives;
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<GqlType> getMemberTypes() {
        return memberTypes;
    }

    public void setMemberTypes(List<GqlType> memberTypes) {
        this.memberTypes = memberTypes;
    }

    @Override
    public List<GqlDirective> getDirectives() {
        return directives;
    }

    public void setDirectives(List<GqlDirective> directives) {
        this.directives = directives;
    }

    @Override
    public String toString() {
        return "GqlUnionTypeDefinition{" + "name='" + name + '\'' + ", memberTypes=" + memberTypes + ", directives=" + directives + ", description=" + description + ", comments=" + comments + '}';
    }

    @Override
    public UnionTypeDefinition eject(GqlModelEjector.Options options) {
        // Each member ejects to a graphql-java node that is cast to Type, keeping the list order.
        // memberTypes must be set before ejecting, because the stream call dereferences it.
        List<Type> memberTypez = memberTypes.stream()
                .map(type -> (Type) type.eject(options))
                .collect(Collectors.toList());
        return UnionTypeDefinition.newUnionTypeDefinition()
                .name(getName())
                .memberTypes(memberTypez)
                .directives(ejectDirectives(options))
                .description(ejectDescription(options))
                .comments(ejectComments(options))
                .build();
    }

    /**
     * Input that is not a UnionTypeDefinition, including null, is ignored and leaves all fields as
     * they were.
     */
    @Override
    public void inject(Object object) {
        if (!(object instanceof UnionTypeDefinition)) {
            return;
        }
        UnionTypeDefinition guest = (UnionTypeDefinition) object;
        setName(guest.getName());
        injectComments(guest);
        injectDescription(guest);
        // Member types are replaced only when the parsed node supplies a list; otherwise the
        // earlier value stays. Entries for which injectType returns null are skipped. For example,
        // members [A, B] where B yields null become [A].
        if (guest.getMemberTypes() != null) {
            memberTypes = new ArrayList<>();
            guest.getMemberTypes()
                    .forEach(type -> {
                        GqlType gqlType = injectType(type);
                        if (gqlType != null) {
                            memberTypes.add(gqlType);
                        }
                    });
        }
        if (guest.getDirectives() != null) {
            // A fresh empty list replaces any earlier directives before injectDirectives is called
            // with the parsed node. As with member types, this happens only when the node has a
            // directive list.
            directives = new ArrayList<>();
            injectDirectives(guest);
        }
    }

}
