package com.zallador.apigateway.api.model.graphql;

import com.zallador.apigateway.api.model.graphql.GqlModelEjector.Options;

import graphql.language.FieldDefinition;
import graphql.language.ImplementingTypeDefinition;
import graphql.language.Type;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

/**
 * The Gql implementing type definition
 */
public interface GqlImplementingTypeDefinition extends GqlTypeDefinition {

    /**
     * Gets the list of types
     *
     * @return list of types
     */
    List<GqlType> getImplements();

    /**
     * Gets the list of field definitions
     *
     * @return the field definitions
     */
    List<GqlFieldDefinition> getFieldDefinitions();

    /**
     * Ejects the list of types
     *
     * @param options The options
     * @return the list of types
     */
    default List<Type> ejectImplements(Options options) {
        // A null list ejects as an empty list. Each element's ejected form is cast to Type.
        if (getImplements() != null) {
            return getImplements()
                .stream()
                .map(type -> (Type) type.eject(options))
                .collect(Collectors.toList());
        }
        return Collections.emptyList();
    }

    /**
     * Ejects the list of field definitions
     *
     * @param options The options
     * @return the list field definitions
     */
    default List<FieldDefinition> ejectFieldDefinition(Options options) {
        // Null yields an empty list. Disabled fields are dropped unless
        // options.isIncludeDisabled() is set. For example, three fields with one disabled eject as
        // two.
        if (getFieldDefinitions() != null) {
            return getFieldDefinitions()
                .stream()
                .filter(field -> options.isIncludeDisabled() || field.isEnabled())
                .map(field -> field.eject(options))
                .collect(Collectors.toList());
        }
        return Collections.emptyList();
    }

    /**
     * Injects the list of field definitions
     *
     * @param guest the guest object
     */
    default void injectFieldDefinition(ImplementingTypeDefinition guest) {
        // This appends to getFieldDefinitions(), which must already be a non-null, mutable list.
        // The guest's list is read without a null check, so callers must check it first. Existing
        // entries are kept, and each new field starts enabled.
        guest.getFieldDefinitions().forEach(fieldDefinition -> {
            GqlFieldDefinition gqlFieldDefinition = new GqlFieldDefinition();
            gqlFieldDefinition.inject(fieldDefinition);
            getFieldDefinitions().add(gqlFieldDefinition);
        });
    }
}
