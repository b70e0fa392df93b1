/*
 * Binds OData APIs to ODataAPIOperationsManager on top of the shared APIManager;
 * getAPIOperationsManager builds a new instance on every call.
 */
package com.zallador.apigateway.core.api.managers;

import com.zallador.apigateway.core.api.IBaseAPIManager;
import com.zallador.apigateway.core.api.apis.ODataGatewayAPI;
import com.zallador.apigateway.core.manager.APIManager;

/**
 * Class provides mechanism to manage OData API.
 */
public class ODataAPIManager extends APIManager implements IBaseAPIManager<ODataGatewayAPI, ODataAPIOperationsManager> {

    @Override
    public ODataAPIOperationsManager getAPIOperationsManager() {
        return new ODataAPIOperationsManager();
    }

}
