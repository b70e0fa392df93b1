/*
 * Builds placeholder runtime wiring so a GraphQL schema parsed from SDL can be made executable
 * without real resolvers. Each interface and union gets a type resolver that returns null. Each
 * custom scalar gets a coercing that turns any value into null. The schema can then be built and
 * checked, while the wiring itself resolves nothing.
 */
package com.zallador.apigateway.runtime.provider.service.graphql;

import graphql.language.InterfaceTypeDefinition;
import graphql.language.UnionTypeDefinition;
import graphql.schema.Coercing;
import graphql.schema.CoercingParseLiteralException;
import graphql.schema.CoercingParseValueException;
import graphql.schema.CoercingSerializeException;
import graphql.schema.GraphQLScalarType;
import graphql.schema.idl.RuntimeWiring;
import graphql.schema.idl.ScalarInfo;
import graphql.schema.idl.TypeDefinitionRegistry;

/**
 * Utils class for Graphql.
 */
public final class GraphQLUtils {

  /* Private constructor */
  private GraphQLUtils() {

  }

  /**
   * One stateless instance is shared by every placeholder scalar.
   */
  private static final DummyCoercing DUMMY_COERCING = new DummyCoercing();

  /**
   * This will build the dummy graphql wiring schema.
   * 
   * @param registry instance of TypeDefinitionRegistry
   * @return internal representation of wiring interface
   */
  public static RuntimeWiring buildDummyWiring(TypeDefinitionRegistry registry) {
    RuntimeWiring.Builder builder = RuntimeWiring.newRuntimeWiring();
    registry.getTypes(InterfaceTypeDefinition.class).forEach(
        typeDef -> builder.type(typeDef.getName(), typeWriting -> typeWriting.typeResolver(env -> null)));
    registry.getTypes(UnionTypeDefinition.class)
        .forEach(typeDef -> builder.type(typeDef.getName(), typeWriting -> typeWriting.typeResolver(env -> null)));
    // Specification scalars such as Int, Float, String, Boolean and ID already have built-in
    // implementations, so they are filtered out; only the other scalars in the registry get a
    // placeholder.
    registry.scalars().values().stream()
        .filter(scalar -> !ScalarInfo.GRAPHQL_SPECIFICATION_SCALARS_DEFINITIONS.containsValue(scalar))
        .forEach(scalar -> builder
            .scalar(GraphQLScalarType.newScalar().name(scalar.getName()).coercing(DUMMY_COERCING).build()));
    return builder.build();
  }

  /**
   * Each method ignores its input and returns null without throwing.
   */
  private static class DummyCoercing implements Coercing<Object, Object> {
    public Object serialize(Object dataFetcherResult) throws CoercingSerializeException {
      return null;
    }

    public Object parseValue(Object input) throws CoercingParseValueException {
      return null;
    }

    public Object parseLiteral(Object input) throws CoercingParseLiteralException {
      return null;
    }
  }
}
