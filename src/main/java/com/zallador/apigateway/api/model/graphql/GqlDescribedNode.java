/*
 * Lets callers read the GqlDescription of any model node that can carry one.
 */
package com.zallador.apigateway.api.model.graphql;

public interface GqlDescribedNode extends GqlNode {

    GqlDescription getDescription();
}
