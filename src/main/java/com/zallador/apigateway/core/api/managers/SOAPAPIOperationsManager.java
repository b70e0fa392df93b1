/*
 * Dispatches each of the seven lifecycle operations for a SOAP API (create, update, delete,
 * activate, deactivate, mock and unmock) to a new executor nested in SOAPGatewayAPI. Each method
 * runs that executor with the caller's importer context and returns its result unchanged. The
 * manager holds no state, so one instance can serve any number of calls. Create takes only the
 * context, while every other operation binds the existing API to its executor first. Exceptions
 * from an executor propagate to the caller without being caught here.
 */
package com.zallador.apigateway.core.api.managers;

import com.zallador.apigateway.core.api.IAPIOperationsManager;
import com.zallador.apigateway.core.api.apis.SOAPGatewayAPI;
import com.zallador.apigateway.core.importer.ImporterContext;

public class SOAPAPIOperationsManager implements IAPIOperationsManager<SOAPGatewayAPI> {

    @Override
    public SOAPGatewayAPI createAPI(ImporterContext context) throws Exception {
        return new SOAPGatewayAPI.SOAPAPICreator().execute(context);
    }

    @Override
    public SOAPGatewayAPI updateAPI(SOAPGatewayAPI api, ImporterContext context) throws Exception {
        return new SOAPGatewayAPI.SOAPAPIUpdator(api).execute(context);
    }

    @Override
    public SOAPGatewayAPI deleteAPI(SOAPGatewayAPI api, ImporterContext context) throws Exception {
        return new SOAPGatewayAPI.SOAPAPIDeletor(api).execute(context);
    }

    @Override
    public SOAPGatewayAPI activateAPI(SOAPGatewayAPI api, ImporterContext context) throws Exception {
        return new SOAPGatewayAPI.SOAPAPIActivator(api).execute(context);
    }

    @Override
    public SOAPGatewayAPI deactivateAPI(SOAPGatewayAPI api, ImporterContext context) throws Exception {
        return new SOAPGatewayAPI.SOAPAPIDeactivator(api).execute(context);
    }

    @Override
    public SOAPGatewayAPI mockAPI(SOAPGatewayAPI api, ImporterContext context) throws Exception {
        return new SOAPGatewayAPI.SOAPAPIMockEnabler(api).execute(context);
    }

    @Override
    public SOAPGatewayAPI unmockAPI(SOAPGatewayAPI api, ImporterContext context) throws Exception {
        return new SOAPGatewayAPI.SOAPAPIMockDisabler(api).execute(context);
    }

}
