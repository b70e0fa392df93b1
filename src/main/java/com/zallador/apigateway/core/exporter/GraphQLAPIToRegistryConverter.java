/*
 * Turns a GatewayAPI whose definition is a GraphQLAPI into a graphql-java TypeDefinitionRegistry
 * by delegating to its stored SDL definitions.
 */
package com.zallador.apigateway.core.exporter;

import com.zallador.apigateway.api.model.GatewayAPI;
import com.zallador.apigateway.api.model.graphql.GqlModelEjector;
import com.zallador.apigateway.api.model.graphql.GraphQLAPI;

import graphql.schema.idl.TypeDefinitionRegistry;

/**
 * GraphQL API to SDL Registry
 *
 */
public class GraphQLAPIToRegistryConverter implements ITypeDefinitionRegistryConverter {

    private final GraphQLAPI graphQLAPI;

    public GraphQLAPIToRegistryConverter(GatewayAPI api) {
        // The cast throws ClassCastException at construction if the definition is not a
        // GraphQLAPI.
        graphQLAPI = (GraphQLAPI) api.getApiDefinition();
    }


    @Override
    public TypeDefinitionRegistry toTypeDefinitionRegistry(GqlModelEjector.Options options) {
        return graphQLAPI.getSdlDefinitions().ejectRegistry(options);
    }


}
