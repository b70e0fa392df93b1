/*
 * Marker interface for every GraphQL schema type definition and type extension in the model. It
 * combines the SDL definition, directive-holding and named-node contracts, so callers can handle
 * any kind of type definition through one type, and its Jackson annotations pick the concrete
 * class from a type name when reading JSON.
 */
package com.zallador.apigateway.api.model.graphql;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

/** Generic type definition (type, input type, enum, union, interface, scalar, extension types). */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME)
@JsonSubTypes({
        // With JsonTypeInfo.Id.NAME, Jackson writes and reads a type name for each instance and
        // maps it through this table. Each extension has its own name and class, so JSON for an
        // extension is read back as the extension class rather than as the base definition. A new
        // definition class needs an entry here before Jackson can read it back.
        @JsonSubTypes.Type(value = GqlObjectTypeDefinition.class, name = "ObjectTypeDefinition"),
        @JsonSubTypes.Type(value = GqlInterfaceTypeDefinition.class, name = "InterfaceTypeDefinition"),
        @JsonSubTypes.Type(value = GqlUnionTypeDefinition.class, name = "UnionTypeDefinition"),
        @JsonSubTypes.Type(value = GqlEnumTypeDefinition.class, name = "EnumTypeDefinition"),
        @JsonSubTypes.Type(value = GqlScalarTypeDefinition.class, name = "ScalarTypeDefinition"),
        @JsonSubTypes.Type(value = GqlInputObjectTypeDefinition.class, name = "InputObjectTypeDefinition"),
        @JsonSubTypes.Type(value = GqlObjectTypeExtensionDefinition.class, name = "ObjectTypeExtensionDefinition"),
        @JsonSubTypes.Type(value = GqlUnionTypeExtensionDefinition.class, name = "UnionTypeExtensionDefinition"),
        @JsonSubTypes.Type(value = GqlInterfaceTypeExtensionDefinition.class, name = "InterfaceTypeExtensionDefinition"),
        @JsonSubTypes.Type(value = GqlEnumTypeExtensionDefinition.class, name = "EnumTypeExtensionDefinition"),
        @JsonSubTypes.Type(value = GqlScalarTypeExtensionDefinition.class, name = "ScalarTypeExtensionDefinition"),
        @JsonSubTypes.Type(value = GqlInputObjectTypeExtensionDefinition.class, name = "InputObjectTypeExtensionDefinition")})
public interface GqlTypeDefinition extends GqlSDLDefinition, GqlDirectivesContainer, GqlNamedNode {
}
