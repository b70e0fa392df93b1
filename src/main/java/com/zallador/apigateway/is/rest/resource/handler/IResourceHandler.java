package com.zallador.apigateway.is.rest.resource.handler;

import com.zallador.pg.security.MethodType;
import com.wm.data.IData;

import io.swagger.annotations.Api;

/**
 * This interface defines the generalized contract(interface) for the resource handlers to be implemented.
 */
@Api
public interface IResourceHandler {
    /**
     * This method handles the API service request made with HTTP POST Method.
     *
     * @param p Pipeline
     * @throws Exception Is handled by the higher layer
     */
    void handlePostRequest(IData p) throws Exception;

    /**
     * This method handles the API service request made with HTTP PUT Method.
     *
     * @param p Pipeline
     * @throws Exception Is handled by the higher layer
     */
    void handlePutRequest(IData p) throws Exception;

    /**
     * This method handles the API service request made with HTTP GET Method.
     *
     * @param p Pipeline
     * @throws Exception Is handled by the higher layer
     */
    void handleGetRequest(IData p) throws Exception;

    /**
     * This method handles the API service request made with HTTP DELETE Method.
     *
     * @param p Pipeline
     * @return HttpResponseCode
     * @throws Exception Is handled by the higher layer
     */
    int handleDeleteRequest(IData p) throws Exception;

    /**
     * PATCH is unsupported unless a handler overrides this method. Calls otherwise throw
     * UnsupportedOperationException.
     */
    default void handlePatchRequest(IData p) throws Exception {
        throw new UnsupportedOperationException();
    }


    /**
     * By default the given auth method type is returned unchanged, and overriding lets a handler
     * substitute its own.
     */
    default MethodType getAuthMethodType(MethodType authMethodType) {
        return authMethodType;
    }
}
