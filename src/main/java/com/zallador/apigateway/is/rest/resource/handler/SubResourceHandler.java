/*
 * Contract for sub-resource handlers. Each HTTP method receives the pipeline plus a sequence type
 * string, and delete returns no status code.
 */
package com.zallador.apigateway.is.rest.resource.handler;

import com.wm.data.IData;

public interface SubResourceHandler {

    void handleGetRequest(IData p, String sequenceType) throws Exception;

    void handlePostRequest(IData p, String sequenceType) throws Exception;

    void handlePutRequest(IData p, String sequenceType) throws Exception;

    void handleDeleteRequest(IData p, String sequenceType) throws Exception;
}
