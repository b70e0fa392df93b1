package com.zallador.apigateway.api.model.graphql;

/**
 * This interface defines inject method to be implemented by all graphql elements
 */

public interface GqlModelInjector {
    /**
     * Fills this node from a GraphQL model object that is passed in untyped.
     */
    void inject(Object object);
}
