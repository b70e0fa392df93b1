/*
 * Model form of a GraphQL enum type definition, holding the enum's name, its value definitions and
 * its directives, plus the description and comments of its parent classes. Ejecting converts each
 * part to graphql-java and assembles an EnumTypeDefinition; injecting reads an EnumTypeDefinition
 * and builds a model child for each directive and each value definition. Directive conversion goes
 * through the ejectDirectives and injectDirectives helpers.
 */
package com.zallador.apigateway.api.model.graphql;

import graphql.language.EnumTypeDefinition;
import graphql.language.EnumValueDefinition;

import io.swagger.annotations.ApiModelProperty;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

public class GqlEnumTypeDefinition extends GqlAbstractDescribedNode implements GqlTypeDefinition {

    private static final long serialVersionUID = -1536244993621399702L;

    @ApiModelProperty("Name of the enum type definition")
    private String name;

    @ApiModelProperty("List of enum value definition")
    private List<GqlEnumValueDefinition> enumValueDefinitions;

    @ApiModelProperty("List of directives")
    private List<GqlDirective> directives;

    public GqlEnumTypeDefinition() {
    }

    public GqlEnumTypeDefinition(GqlDescription description,
                                 List<GqlComment> comments,
                                 String name,
                                 List<GqlEnumValueDefinition> enumValueDefinitions,
                                 List<GqlDirective> directives) {
        super(description, comments);
        this.name = name;
        this.enumValueDefinitions = enumValueDefinitions;
        this.directives = directives;
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<GqlEnumValueDefinition> getEnumValueDefinitions() {
        return enumValueDefinitions;
    }

    public void setEnumValueDefinitions(List<GqlEnumValueDefinition> enumValueDefinitions) {
        this.enumValueDefinitions = enumValueDefinitions;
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
        return "GqlEnumTypeDefinition{" +
                "name='" + name + '\'' +
                ", enumValueDefinitions=" + enumValueDefinitions +
                ", directives=" + directives +
                ", description=" + description +
                ", comments=" + comments +
                '}';
    }

    @Override
    public EnumTypeDefinition eject(GqlModelEjector.Options options) {
        // Stays an immutable empty list when the field is null, so the builder always gets a list.
        List<EnumValueDefinition> enumValueDefinitionz = Collections.emptyList();
        if (enumValueDefinitions != null) {
            enumValueDefinitionz = enumValueDefinitions.stream().map(def -> def.eject(options)).collect(Collectors.toList());
        }
        // Each part is converted here, and an absent description ejects as null.
        return EnumTypeDefinition.newEnumTypeDefinition()
            .name(name)
            .enumValueDefinitions(enumValueDefinitionz)
            .directives(ejectDirectives(options))
            .description(ejectDescription(options))
            .comments(ejectComments(options))
            .build();
    }

    @Override
    public void inject(Object object) {
        if (!(object instanceof EnumTypeDefinition)) return;
        EnumTypeDefinition guest = (EnumTypeDefinition) object;
        // Comments and description are replaced first; the description is cleared when the source
        // has none.
        injectComments(guest);
        injectDescription(guest);
        setName(guest.getName());
        if (guest.getDirectives() != null) {
            // Created fresh so directives from an earlier injection are not kept; the list must
            // exist before injectDirectives appends to it.
            directives = new ArrayList<>();
            injectDirectives(guest);
        }
        // A null source list leaves the current value definitions as they were; otherwise they are
        // rebuilt with one model child per source entry.
        if (guest.getEnumValueDefinitions() != null) {
            enumValueDefinitions = new ArrayList<>();
            guest.getEnumValueDefinitions().forEach(evd -> {
                GqlEnumValueDefinition gqlEvd = new GqlEnumValueDefinition();
                gqlEvd.inject(evd);
                enumValueDefinitions.add(gqlEvd);
            });
        }
    }
}
