/*
 * Groups scalar literal values under GqlValue without adding methods.
 */
package com.zallador.apigateway.api.model.graphql;

public interface GqlScalarValue extends GqlValue {
}
