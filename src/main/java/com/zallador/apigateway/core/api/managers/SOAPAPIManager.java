/*
 * Binds SOAP APIs to SOAPAPIOperationsManager on top of the shared APIManager; each call to
 * getAPIOperationsManager returns a new instance.
 */
package com.zallador.apigateway.core.api.managers;

import com.zallador.apigateway.core.api.IBaseAPIManager;
import com.zallador.apigateway.core.api.apis.SOAPGatewayAPI;
import com.zallador.apigateway.core.manager.APIManager;

/**
 * Class provides managers of Soap type of API.
 */
public class SOAPAPIManager extends APIManager implements IBaseAPIManager<SOAPGatewayAPI, SOAPAPIOperationsManager> {

    @Override
    public SOAPAPIOperationsManager getAPIOperationsManager() {
        return new SOAPAPIOperationsManager();
    }
}
