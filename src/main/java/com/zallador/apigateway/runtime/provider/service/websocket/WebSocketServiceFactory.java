/*
 * Builds a WebSocketProxyService of type WEBSOCKET from a GatewayAPI, using the API's id. The
 * post-create step does nothing.
 */
package com.zallador.apigateway.runtime.provider.service.websocket;

import com.zallador.apigateway.api.model.GatewayAPI;
import com.zallador.apigateway.api.model.ServiceType;
import com.zallador.apigateway.runtime.provider.service.manager.AbstractServiceFactory;
import com.zallador.pg.service.Service;

import java.io.Serializable;

/**
 * The Class WebSocketServiceFactory.
 */
public class WebSocketServiceFactory extends AbstractServiceFactory
{

    /**
     * @see com.zallador.apigateway.runtime.provider.service.manager.AbstractServiceFactory#createService(java.io.Serializable)
     */
    @Override
    public Service createService(final Serializable input) throws Exception
    {
        WebSocketProxyService service = null;
        // Any other input type, including null, fails the instanceof check, so null is returned.
        if (input instanceof GatewayAPI)
        {
            final GatewayAPI api = (GatewayAPI) input;
            service = new WebSocketProxyService(ServiceType.WEBSOCKET, api.getId(), api);
        }
        return service;
    }

    /**
     * @see com.zallador.apigateway.runtime.provider.service.manager.AbstractServiceFactory#postCreateService(java.lang.String)
     */
    @Override
    public void postCreateService(final String id)
    {
    }

}
