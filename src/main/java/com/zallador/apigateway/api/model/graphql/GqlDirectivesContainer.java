/*
 * Shared directive handling for model nodes that hold a list of GqlDirective, giving name lookup
 * plus conversion to and from graphql-java directives through the implementor's getDirectives
 * list.
 */
package com.zallador.apigateway.api.model.graphql;

import graphql.language.Directive;
import graphql.language.DirectivesContainer;
import graphql.util.FpKit;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public interface GqlDirectivesContainer extends GqlNode {

    List<GqlDirective> getDirectives();

    /**
     * Indexes directives by name; when two share a name, FpKit.mergeFirst keeps the earlier one. A
     * null list gives a null map.
     */
    default Map<String, GqlDirective> getDirectivesByName() {
        if (getDirectives() != null)
            return FpKit.getByName(getDirectives(), GqlDirective::getName, FpKit.mergeFirst());
        else
            return null;
    }

    default GqlDirective getDirective(String directiveName) {
        Map<String, GqlDirective> directivesByName = getDirectivesByName();
        // Null when there is no directive list or no directive of that name.
        return directivesByName != null ? directivesByName.get(directiveName) : null;
    }

    default List<Directive> ejectDirectives(GqlModelEjector.Options options) {
        if (getDirectives() != null)
            return getDirectives().stream().map(directive -> directive.eject(options)).collect(Collectors.toList());
        else
            return Collections.emptyList();
    }

    default void injectDirectives(DirectivesContainer guest) {
        // Appends to the list from getDirectives, so the implementor must have set a non-null
        // mutable list before calling this.
        guest.getDirectives().forEach(directive -> {
            GqlDirective gqlDirective = new GqlDirective();
            gqlDirective.inject(directive);
            getDirectives().add(gqlDirective);
        });
    }
}
