/*
 * Binds REST APIs to RESTAPIOperationsManager on top of the shared APIManager;
 * getAPIOperationsManager builds a new instance on every call.
 */
package com.zallador.apigateway.core.api.managers;

import com.zallador.apigateway.core.api.IBaseAPIManager;
import com.zallador.apigateway.core.api.apis.RESTGatewayAPI;
import com.zallador.apigateway.core.manager.APIManager;

/**
 * Class provides managers of REST type of API.
 */
public class RESTAPIManager extends APIManager implements IBaseAPIManager<RESTGatewayAPI, RESTAPIOperationsManager> {

    @Override
    public RESTAPIOperationsManager getAPIOperationsManager() {
        return new RESTAPIOperationsManager();
    }
}
