/*
 * Lets Jackson read and write any SDL definition polymorphically through this interface. With
 * JsonTypeInfo.Id.NAME, each serialized object carries a logical type name, by default in the
 * "@type" property, and Jackson uses that name to choose the concrete class. ignoreUnknown makes
 * deserialization skip JSON properties that no field matches instead of failing.
 */
package com.zallador.apigateway.api.model.graphql;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

/**
 * An interface that serves as the base for all SDL type elements.
 */

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME)
@JsonSubTypes({
        // Jackson matches the exact name, so extension subclasses need entries of their own. For
        // example, "ObjectTypeExtensionDefinition" yields GqlObjectTypeExtensionDefinition, while
        // "ObjectTypeDefinition" yields its parent. A name missing from this list cannot be
        // deserialized.
        @JsonSubTypes.Type(value = GqlObjectTypeDefinition.class, name = "ObjectTypeDefinition"),
        @JsonSubTypes.Type(value = GqlInterfaceTypeDefinition.class, name = "InterfaceTypeDefinition"),
        @JsonSubTypes.Type(value = GqlUnionTypeDefinition.class, name = "UnionTypeDefinition"),
        @JsonSubTypes.Type(value = GqlEnumTypeDefinition.class, name = "EnumTypeDefinition"),
        @JsonSubTypes.Type(value = GqlScalarTypeDefinition.class, name = "ScalarTypeDefinition"),
        @JsonSubTypes.Type(value = GqlInputObjectTypeDefinition.class, name = "InputObjectTypeDefinition"),
        @JsonSubTypes.Type(value = GqlDirectiveDefinition.class, name = "DirectiveDefinition"),
        @JsonSubTypes.Type(value = GqlSchemaDefinition.class, name = "SchemaDefinition"),
        @JsonSubTypes.Type(value = GqlObjectTypeExtensionDefinition.class, name = "ObjectTypeExtensionDefinition"),
        @JsonSubTypes.Type(value = GqlUnionTypeExtensionDefinition.class, name = "UnionTypeExtensionDefinition"),
        @JsonSubTypes.Type(value = GqlInterfaceTypeExtensionDefinition.class, name = "InterfaceTypeExtensionDefinition"),
        @JsonSubTypes.Type(value = GqlEnumTypeExtensionDefinition.class, name = "EnumTypeExtensionDefinition"),
        @JsonSubTypes.Type(value = GqlScalarTypeExtensionDefinition.class, name = "ScalarTypeExtensionDefinition"),
        @JsonSubTypes.Type(value = GqlInputObjectTypeExtensionDefinition.class, name = "InputObjectTypeExtensionDefinition")
})
public interface GqlSDLDefinition extends GqlDefinition {
}
