/*
 * Routes websocket API lifecycle requests. Create, update, delete, activate and deactivate each
 * build a new executor from WebsocketGatewayAPI, bound to the existing API where one is given, and
 * return its result. Mocking is not offered for this API type, so mockAPI and unmockAPI leave the
 * API untouched and report an error through the context instead.
 */
package com.zallador.apigateway.core.api.managers;

import com.zallador.apigateway.api.model.APIResponse;
import com.zallador.apigateway.core.api.IAPIOperationsManager;
import com.zallador.apigateway.core.api.apis.WebsocketGatewayAPI;
import com.zallador.apigateway.core.importer.ImporterContext;
import com.zallador.pg.common.CommonUtils;

public class WebsocketAPIOperationsManager implements IAPIOperationsManager<WebsocketGatewayAPI> {

    @Override
    public WebsocketGatewayAPI createAPI(ImporterContext context) throws Exception {
        return new WebsocketGatewayAPI.WebsocketAPICreator().execute(context);
    }

    @Override
    public WebsocketGatewayAPI updateAPI(WebsocketGatewayAPI api, ImporterContext context) throws Exception {
        return new WebsocketGatewayAPI.WebsocketAPIUpdator(api).execute(context);
    }

    @Override
    public WebsocketGatewayAPI deleteAPI(WebsocketGatewayAPI api, ImporterContext context) throws Exception {
        return new WebsocketGatewayAPI.WebsocketAPIDeletor(api).execute(context);
    }

    @Override
    public WebsocketGatewayAPI activateAPI(WebsocketGatewayAPI api, ImporterContext context) throws Exception {
        return new WebsocketGatewayAPI.WebsocketAPIActivator(api).execute(context);
    }

    @Override
    public WebsocketGatewayAPI deactivateAPI(WebsocketGatewayAPI api, ImporterContext context) throws Exception {
        return new WebsocketGatewayAPI.WebsocketAPIDeactivator(api).execute(context);
    }

    @Override
    public WebsocketGatewayAPI mockAPI(WebsocketGatewayAPI api, ImporterContext context) throws Exception {
        // A new APIResponse replaces any earlier one on the context, so the caller reads only this
        // error. The API's type fills the message argument and the status is ERROR. Null is
        // returned in place of an API, and callers must handle that.
        context.setResponse(new APIResponse());
        CommonUtils.setAPIErrorResponse(context.getApiId(),
                new Object[] { api.getType() },
                "0001.0092",
                APIResponse.ResponseStatus.ERROR,
                context.getResponse(),
                log);
        return null;
    }

    @Override
    public WebsocketGatewayAPI unmockAPI(WebsocketGatewayAPI api, ImporterContext context) throws Exception {
        // Refuses in the same way as mockAPI, with the same message code and type argument, and
        // also returns null.
        context.setResponse(new APIResponse());
        CommonUtils.setAPIErrorResponse(context.getApiId(),
                new Object[] { api.getType() },
                "0001.0092",
                APIResponse.ResponseStatus.ERROR,
                context.getResponse(),
                log);
        return null;
    }

}
