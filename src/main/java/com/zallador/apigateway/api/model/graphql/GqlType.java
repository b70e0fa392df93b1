/*
 * Base for GraphQL type references, read and written polymorphically by Jackson: a logical subtype
 * name in the JSON picks list, non-null or named type, and unknown properties are ignored on read.
 */
package com.zallador.apigateway.api.model.graphql;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME)
@JsonSubTypes({
		@JsonSubTypes.Type(value = GqlListType.class, name = "ListType"),
		@JsonSubTypes.Type(value = GqlNonNullType.class, name = "NonNullType"),
		@JsonSubTypes.Type(value = GqlTypeName.class, name = "TypeName")
})
public interface GqlType extends GqlNode {
}
