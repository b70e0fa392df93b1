/*
 * Keeps a GraphQL schema's SDL in four Jackson-serializable parts: an optional schema definition,
 * and ordered maps of types, of extensions grouped by the name they extend, and of directive
 * definitions. injectRegistry clears all four and refills them from a graphql-java registry. It
 * uses newTypeDefinition to pick an empty model object for each definition and that object's
 * inject to copy the content. ejectRegistry walks the same parts in the same order, asks each
 * model object to eject itself with the given options, and loads the results into a fresh registry
 * through addAll.
 */
package com.zallador.apigateway.api.model.graphql;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import graphql.language.DirectiveDefinition;
import graphql.language.EnumTypeDefinition;
import graphql.language.EnumTypeExtensionDefinition;
import graphql.language.InputObjectTypeDefinition;
import graphql.language.InputObjectTypeExtensionDefinition;
import graphql.language.InterfaceTypeDefinition;
import graphql.language.InterfaceTypeExtensionDefinition;
import graphql.language.ObjectTypeDefinition;
import graphql.language.ObjectTypeExtensionDefinition;
import graphql.language.SDLDefinition;
import graphql.language.ScalarTypeDefinition;
import graphql.language.ScalarTypeExtensionDefinition;
import graphql.language.TypeDefinition;
import graphql.language.UnionTypeDefinition;
import graphql.language.UnionTypeExtensionDefinition;
import graphql.schema.idl.ScalarInfo;
import graphql.schema.idl.TypeDefinitionRegistry;

import io.swagger.annotations.ApiModelProperty;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * The whole SDL of a GraphQL API in model form: schema definition, type definitions (custom
 * scalars included), type extensions and directive definitions. It is filled from a parsed
 * graphql-java registry (injectRegistry) and turned back into one (ejectRegistry).
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class GqlSDLDefinitions implements Serializable {

    /**
     * Part of the Java serialized form; changing it makes instances written before the change
     * unreadable.
     */
    private static final long serialVersionUID = 1L;

    @ApiModelProperty(value = "Schema definition")
    private GqlSchemaDefinition schemaDefinition;

    /**
     * LinkedHashMap keeps insertion order, so ejectRegistry emits types in the order
     * injectRegistry stored them: the registry's non-scalar types first, then custom scalars.
     */
    @ApiModelProperty(value = "Type definitions by type name")
    private Map<String, GqlTypeDefinition> types = new LinkedHashMap<>();

    /**
     * Holds a list per name, because one type can be extended several times; two extend type Query
     * blocks give a list of two entries under Query.
     */
    @ApiModelProperty(value = "Type extension definitions by extended type name")
    private Map<String, List<GqlTypeDefinition>> typeExtensions = new LinkedHashMap<>();

    @ApiModelProperty(value = "Directive definitions by directive name")
    private Map<String, GqlDirectiveDefinition> directiveDefinitions = new LinkedHashMap<>();

    public GqlSchemaDefinition getSchemaDefinition() {
        return schemaDefinition;
    }

    public void setSchemaDefinition(GqlSchemaDefinition schemaDefinition) {
        this.schemaDefinition = schemaDefinition;
    }

    public Map<String, GqlTypeDefinition> getTypes() {
        return types;
    }

    public void setTypes(Map<String, GqlTypeDefinition> types) {
        // A null map is replaced by an empty one, so ejectRegistry and toString can iterate
        // without checks. A non-null map is kept as the same object, not copied.
        this.types = types == null ? new LinkedHashMap<>() : types;
    }

    public Map<String, List<GqlTypeDefinition>> getTypeExtensions() {
        return typeExtensions;
    }

    public void setTypeExtensions(Map<String, List<GqlTypeDefinition>> typeExtensions) {
        this.typeExtensions = typeExtensions == null ? new LinkedHashMap<>() : typeExtensions;
    }

    public Map<String, GqlDirectiveDefinition> getDirectiveDefinitions() {
        return directiveDefinitions;
    }

    public void setDirectiveDefinitions(Map<String, GqlDirectiveDefinition> directiveDefinitions) {
        this.directiveDefinitions = directiveDefinitions == null ? new LinkedHashMap<>() : directiveDefinitions;
    }

    /**
     * The type of that name when it is of the given kind, else empty.
     */
    public <T extends GqlTypeDefinition> Optional<T> getType(String name, Class<T> kind) {
        // An unknown name gives null from the map, and isInstance(null) is false, so it returns
        // empty just as a kind mismatch does. For example, a type stored as an enum and asked for
        // as an object type gives empty.
        GqlTypeDefinition type = types.get(name);
        return kind.isInstance(type) ? Optional.of(kind.cast(type)) : Optional.empty();
    }

    /**
     * Replaces the content with the definitions of the registry. The scalars defined by the
     * GraphQL specification are left out; custom scalars are kept with the types.
     */
    public void injectRegistry(TypeDefinitionRegistry registry) {
        // New maps are assigned rather than cleared, so maps handed out earlier through the
        // getters stay as they were. The reset happens before the null check, so a null registry
        // leaves an empty model.
        schemaDefinition = null;
        types = new LinkedHashMap<>();
        typeExtensions = new LinkedHashMap<>();
        directiveDefinitions = new LinkedHashMap<>();
        if (registry == null) {
            return;
        }
        // When the registry has no schema definition, the field stays null and ejectRegistry adds
        // none.
        registry.schemaDefinition().ifPresent(def -> {
            schemaDefinition = new GqlSchemaDefinition();
            schemaDefinition.inject(def);
        });
        for (TypeDefinition<?> def : registry.types().values()) {
            GqlTypeDefinition gqlType = newTypeDefinition(def);
            // Definitions of a kind newTypeDefinition does not know are skipped without error.
            if (gqlType != null) {
                gqlType.inject(def);
                types.put(def.getName(), gqlType);
            }
        }
        // Scalars come from their own map. isGraphqlSpecifiedScalar drops built-ins such as Int
        // and String, and a put under a name already present replaces the earlier type.
        for (ScalarTypeDefinition def : registry.scalars().values()) {
            if (!ScalarInfo.isGraphqlSpecifiedScalar(def.getName())) {
                GqlScalarTypeDefinition gqlScalar = new GqlScalarTypeDefinition();
                gqlScalar.inject(def);
                types.put(def.getName(), gqlScalar);
            }
        }
        // Extensions are appended kind by kind in this order, so within one name's list, object
        // extensions come before interface ones and so on.
        injectExtensions(registry.objectTypeExtensions());
        injectExtensions(registry.interfaceTypeExtensions());
        injectExtensions(registry.unionTypeExtensions());
        injectExtensions(registry.enumTypeExtensions());
        injectExtensions(registry.scalarTypeExtensions());
        injectExtensions(registry.inputObjectTypeExtensions());
        // Directive definitions get no filtering, unlike scalars; each is stored under its name,
        // and a later one replaces an earlier one with the same name.
        for (DirectiveDefinition def : registry.getDirectiveDefinitions().values()) {
            GqlDirectiveDefinition gqlDirective = new GqlDirectiveDefinition();
            gqlDirective.inject(def);
            directiveDefinitions.put(def.getName(), gqlDirective);
        }
    }

    /**
     * computeIfAbsent creates the list the first time a name is seen; each later definition for
     * that name is added at its end, in registry order.
     */
    private <D extends TypeDefinition<?>> void injectExtensions(Map<String, List<D>> extensions) {
        for (Map.Entry<String, List<D>> entry : extensions.entrySet()) {
            for (D def : entry.getValue()) {
                GqlTypeDefinition gqlType = newTypeDefinition(def);
                if (gqlType != null) {
                    gqlType.inject(def);
                    typeExtensions.computeIfAbsent(entry.getKey(), k -> new ArrayList<>()).add(gqlType);
                }
            }
        }
    }

    /**
     * An empty model object of the kind matching the definition; extensions are checked first,
     * as they are subclasses of the plain definitions.
     */
    private static GqlTypeDefinition newTypeDefinition(TypeDefinition<?> def) {
        if (def instanceof ObjectTypeExtensionDefinition) {
            return new GqlObjectTypeExtensionDefinition();
        } else if (def instanceof InterfaceTypeExtensionDefinition) {
            return new GqlInterfaceTypeExtensionDefinition();
        } else if (def instanceof UnionTypeExtensionDefinition) {
            return new GqlUnionTypeExtensionDefinition();
        } else if (def instanceof EnumTypeExtensionDefinition) {
            return new GqlEnumTypeExtensionDefinition();
        } else if (def instanceof ScalarTypeExtensionDefinition) {
            return new GqlScalarTypeExtensionDefinition();
        } else if (def instanceof InputObjectTypeExtensionDefinition) {
            return new GqlInputObjectTypeExtensionDefinition();
        } else if (def instanceof ObjectTypeDefinition) {
            return new GqlObjectTypeDefinition();
        } else if (def instanceof InterfaceTypeDefinition) {
            return new GqlInterfaceTypeDefinition();
        } else if (def instanceof UnionTypeDefinition) {
            return new GqlUnionTypeDefinition();
        } else if (def instanceof EnumTypeDefinition) {
            return new GqlEnumTypeDefinition();
        } else if (def instanceof ScalarTypeDefinition) {
            return new GqlScalarTypeDefinition();
        } else if (def instanceof InputObjectTypeDefinition) {
            return new GqlInputObjectTypeDefinition();
        }
        // Returns null for any other kind; both callers skip it.
        return null;
    }

    /**
     * A new registry holding the definitions. Custom scalars (and their extensions) are added
     * only when the options include them; disabled fields and operations are handled by the
     * definitions themselves.
     */
    public TypeDefinitionRegistry ejectRegistry(GqlModelEjector.Options options) {
        TypeDefinitionRegistry registry = new TypeDefinitionRegistry();
        List<SDLDefinition> definitions = new ArrayList<>();
        if (schemaDefinition != null) {
            // The cast is checked at run time, so an eject that returns something other than an
            // SDLDefinition throws ClassCastException here.
            definitions.add((SDLDefinition) schemaDefinition.eject(options));
        }
        for (GqlTypeDefinition type : types.values()) {
            // Only the options decide whether custom scalars are emitted; every other kind is
            // always added.
            if (type instanceof GqlScalarTypeDefinition && !options.isIncludeCustomScalar()) {
                continue;
            }
            definitions.add((SDLDefinition) type.eject(options));
        }
        for (List<GqlTypeDefinition> extensions : typeExtensions.values()) {
            for (GqlTypeDefinition extension : extensions) {
                if (extension instanceof GqlScalarTypeDefinition && !options.isIncludeCustomScalar()) {
                    continue;
                }
                definitions.add((SDLDefinition) extension.eject(options));
            }
        }
        for (GqlDirectiveDefinition directive : directiveDefinitions.values()) {
            definitions.add(directive.eject(options));
        }
        // addAll reports a problem as an Optional error. That error is turned into an
        // IllegalStateException carrying its message, and the registry is not returned.
        registry.addAll(definitions).ifPresent(error -> {
            throw new IllegalStateException(error.getMessage());
        });
        return registry;
    }

    @Override
    public String toString() {
        // Lists only the keys of the three maps, not the definitions, so the text stays short for
        // large schemas.
        return "GqlSDLDefinitions{" + "schemaDefinition=" + schemaDefinition + ", types=" + types.keySet()
                + ", typeExtensions=" + typeExtensions.keySet() + ", directiveDefinitions="
                + directiveDefinitions.keySet() + '}';
    }
}
