/*
 * Maps each lifecycle step for OData APIs, mock enabling and disabling included, to the matching
 * nested step class of ODataGatewayAPI, built around the given API except for create, and executed
 * against the importer context. Each method returns what that step's execute yields and adds no
 * logic of its own.
 */
package com.zallador.apigateway.core.api.managers;

import com.zallador.apigateway.core.api.IAPIOperationsManager;
import com.zallador.apigateway.core.api.apis.ODataGatewayAPI;
import com.zallador.apigateway.core.importer.ImporterContext;

/**
 * Class provides the different operations for OData type of API.
 */
public class ODataAPIOperationsManager implements IAPIOperationsManager<ODataGatewayAPI> {

    @Override
    public ODataGatewayAPI createAPI(ImporterContext context) throws Exception {
        return new ODataGatewayAPI.ODataAPICreator().execute(context);
    }

    @Override
    public ODataGatewayAPI updateAPI(ODataGatewayAPI api, ImporterContext context) throws Exception {
        return new ODataGatewayAPI.ODataAPIUpdator(api).execute(context);
    }

    @Override
    public ODataGatewayAPI deleteAPI(ODataGatewayAPI api, ImporterContext context) throws Exception {
        return new ODataGatewayAPI.ODataAPIDeletor(api).execute(context);
    }

    @Override
    public ODataGatewayAPI activateAPI(ODataGatewayAPI api, ImporterContext context) throws Exception {
        return new ODataGatewayAPI.ODataAPIActivator(api).execute(context);
    }

    @Override
    public ODataGatewayAPI deactivateAPI(ODataGatewayAPI api, ImporterContext context) throws Exception {
        return new ODataGatewayAPI.ODataAPIDeactivator(api).execute(context);
    }

    @Override
    public ODataGatewayAPI mockAPI(ODataGatewayAPI api, ImporterContext context) throws Exception {
        // Unlike the GraphQL operations manager, mocking is delegated to a step class here rather
        // than returning null.
        return new ODataGatewayAPI.ODataAPIMockEnabler(api).execute(context);
    }

    @Override
    public ODataGatewayAPI unmockAPI(ODataGatewayAPI api, ImporterContext context) throws Exception {
        return new ODataGatewayAPI.ODataAPIMockDisabler(api).execute(context);
    }
}
