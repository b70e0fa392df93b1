/*
 * Binds GraphQL APIs to GraphQLAPIOperationsManager on top of the shared APIManager; each call to
 * getAPIOperationsManager returns a new instance.
 */
package com.zallador.apigateway.core.api.managers;

import com.zallador.apigateway.core.api.IBaseAPIManager;
import com.zallador.apigateway.core.api.apis.GraphQLGatewayAPI;
import com.zallador.apigateway.core.manager.APIManager;

/**
 * Class Provides managers of Graphql type of API.
 */
public class GraphQLAPIManager extends APIManager implements IBaseAPIManager<GraphQLGatewayAPI, GraphQLAPIOperationsManager> {

    @Override
    public GraphQLAPIOperationsManager getAPIOperationsManager() {
        return new GraphQLAPIOperationsManager();
    }

}
