package com.zallador.apigateway.core.exporter;

import com.zallador.apigateway.api.model.graphql.GqlModelEjector;

import graphql.schema.idl.TypeDefinitionRegistry;

/**
 * The Interface ITypeDefinitionRegistryConverter.
 */
public interface ITypeDefinitionRegistryConverter {

    /**
     * Convert GraphQL API to GraphQL SDL Type Definition Registry.
     *
     * @return the TypeDefinitionRegistry
     */
    TypeDefinitionRegistry toTypeDefinitionRegistry(GqlModelEjector.Options options);

}
