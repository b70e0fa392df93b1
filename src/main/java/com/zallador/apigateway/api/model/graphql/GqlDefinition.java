/*
 * Marker interface for GraphQL definition nodes; declares no methods.
 */
package com.zallador.apigateway.api.model.graphql;

public interface GqlDefinition extends GqlNode {
}
