/*
 * Model form of a GraphQL directive definition, holding the directive's name, its argument
 * definitions and the locations where it may appear, plus the description and comments from its
 * parent classes. Ejecting builds a graphql-java DirectiveDefinition from each part, and injecting
 * walks a DirectiveDefinition to create one model child per input value definition and per
 * location. Both list fields may be null; eject then sends empty lists, and inject leaves a field
 * unchanged when the source list is null.
 */
package com.zallador.apigateway.api.model.graphql;

import graphql.language.DirectiveDefinition;
import graphql.language.DirectiveLocation;
import graphql.language.InputValueDefinition;

import io.swagger.annotations.ApiModelProperty;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

public class GqlDirectiveDefinition extends GqlAbstractDescribedNode implements GqlSDLDefinition, GqlNamedNode {

    private static final long serialVersionUID = -6180069173710935363L;

    @ApiModelProperty("Name of the directive")
    private String name;

    @ApiModelProperty("List of input value type definitions")
    private List<GqlInputValueDefinition> inputValueDefinitions;

    @ApiModelProperty("List of directive locations")
    private List<GqlDirectiveLocation> directiveLocations;

    public GqlDirectiveDefinition() {
    }

    public GqlDirectiveDefinition(GqlDescription description,
                                  List<GqlComment> comments,
                                  String name,
                                  List<GqlInputValueDefinition> inputValueDefinitions,
                                  List<GqlDirectiveLocation> directiveLocations) {
        super(description, comments);
        this.name = name;
        // Both lists are stored as given, not copied.
        this.inputValueDefinitions = inputValueDefinitions;
        this.directiveLocations = directiveLocations;
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<GqlInputValueDefinition> getInputValueDefinitions() {
        return inputValueDefinitions;
    }

    public void setInputValueDefinitions(List<GqlInputValueDefinition> inputValueDefinitions) {
        this.inputValueDefinitions = inputValueDefinitions;
    }

    public List<GqlDirectiveLocation> getDirectiveLocations() {
        return directiveLocations;
    }

    public void setDirectiveLocations(List<GqlDirectiveLocation> directiveLocations) {
        this.directiveLocations = directiveLocations;
    }

    @Override
    public String toString() {
        return "GqlDirectiveDefinition{" +
                "name='" + name + '\'' +
                ", inputValueDefinitions=" + inputValueDefinitions +
                ", directiveLocations=" + directiveLocations +
                ", description=" + description +
                ", comments=" + comments +
                '}';
    }

    @Override
    public DirectiveDefinition eject(GqlModelEjector.Options options) {
        // Defaults to an immutable empty list so a null field still gives the builder a list.
        List<InputValueDefinition> outInputValueDefinitions = Collections.emptyList();
        if (inputValueDefinitions != null) {
            outInputValueDefinitions = inputValueDefinitions.stream()
                .map(def -> def.eject(options))
                .collect(Collectors.toList());
        }
        // Same null handling as the argument definitions: a null field ejects as no locations.
        List<DirectiveLocation> outDirectiveLocations = Collections.emptyList();
        if (directiveLocations != null) {
            outDirectiveLocations = directiveLocations.stream()
                .map(location -> location.eject(options))
                .collect(Collectors.toList());
        }
        // The description ejects as null when absent, and the comments as an empty list when
        // absent.
        return DirectiveDefinition.newDirectiveDefinition()
            .name(name)
            .inputValueDefinitions(outInputValueDefinitions)
            .directiveLocations(outDirectiveLocations)
            .description(ejectDescription(options))
            .comments(ejectComments(options))
            .build();
    }

    @Override
    public void inject(Object object) {
        if (!(object instanceof DirectiveDefinition)) return;
        DirectiveDefinition guest = (DirectiveDefinition) object;
        setName(guest.getName());
        // Comments and description are replaced outright; a source with no description clears the
        // current one.
        injectComments(guest);
        injectDescription(guest);
        // A fresh list is created only when the source has one, so a null source list leaves any
        // existing model list in place.
        if (guest.getInputValueDefinitions() != null) {
            inputValueDefinitions = new ArrayList<>();
            guest.getInputValueDefinitions().forEach(argument -> {
                GqlInputValueDefinition gqlInputValueDefinition = new GqlInputValueDefinition();
                gqlInputValueDefinition.inject(argument);
                inputValueDefinitions.add(gqlInputValueDefinition);
            });
        }
        if (guest.getDirectiveLocations() != null) {
            directiveLocations = new ArrayList<>();
            // Each location becomes its own GqlDirectiveLocation carrying the location name and
            // comments.
            guest.getDirectiveLocations().forEach(argument -> {
                GqlDirectiveLocation gqlDirectiveLocation = new GqlDirectiveLocation();
                gqlDirectiveLocation.inject(argument);
                directiveLocations.add(gqlDirectiveLocation);
            });
        }
    }
}
