/*
 * Maps each lifecycle step for REST APIs, mock enabling and disabling included, to the matching
 * nested step class of RESTGatewayAPI, built around the given API except for create, and executed
 * against the importer context. Each method returns what that step's execute yields and adds no
 * logic of its own.
 */
package com.zallador.apigateway.core.api.managers;

import com.zallador.apigateway.core.api.IAPIOperationsManager;
import com.zallador.apigateway.core.api.apis.RESTGatewayAPI;
import com.zallador.apigateway.core.importer.ImporterContext;

/**
 * RESTAPIOperationsManager class is used to deal with the created object and op done on that.
 */
public class RESTAPIOperationsManager implements IAPIOperationsManager<RESTGatewayAPI> {

    @Override
    public RESTGatewayAPI createAPI(ImporterContext context) throws Exception {
        return new RESTGatewayAPI.RESTAPICreator().execute(context);
    }

    @Override
    public RESTGatewayAPI updateAPI(RESTGatewayAPI api, ImporterContext context) throws Exception {
        return new RESTGatewayAPI.RESTAPIUpdator(api).execute(context);
    }

    @Override
    public RESTGatewayAPI deleteAPI(RESTGatewayAPI api, ImporterContext context) throws Exception {
        return new RESTGatewayAPI.RESTAPIDeletor(api).execute(context);
    }

    @Override
    public RESTGatewayAPI activateAPI(RESTGatewayAPI api, ImporterContext context) throws Exception {
        return new RESTGatewayAPI.RESTAPIActivator(api).execute(context);
    }

    @Override
    public RESTGatewayAPI deactivateAPI(RESTGatewayAPI api, ImporterContext context) throws Exception {
        return new RESTGatewayAPI.RESTAPIDeactivator(api).execute(context);
    }

    @Override
    public RESTGatewayAPI mockAPI(RESTGatewayAPI api, ImporterContext context) throws Exception {
        // Unlike the GraphQL operations manager, mocking is delegated to a step class here rather
        // than returning null.
        return new RESTGatewayAPI.RESTAPIMockEnabler(api).execute(context);
    }

    @Override
    public RESTGatewayAPI unmockAPI(RESTGatewayAPI api, ImporterContext context) throws Exception {
        return new RESTGatewayAPI.RESTAPIMockDisabler(api).execute(context);
    }

}
