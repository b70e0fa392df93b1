/*
 * Adds a name accessor to the base contract shared by graph model nodes.
 */
package com.zallador.apigateway.api.model.graphql;

public interface GqlNamedNode extends GqlNode {
    String getName();
}
