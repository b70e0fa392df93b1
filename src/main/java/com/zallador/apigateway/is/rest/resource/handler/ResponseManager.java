/*
 * Builds a status response from any object. It serializes the object to a JSON tree, adds "status"
 * and "message" fields, clears the pipeline and writes the tree through the given converter. Each
 * public method only fixes which ResponseStatus is used.
 */
package com.zallador.apigateway.is.rest.resource.handler;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.zallador.apigateway.api.model.ResponseStatus;
import com.zallador.apigateway.is.converter.Converter;
import com.wm.app.b2b.server.Service;
import com.wm.data.IData;

public class ResponseManager {
    public void sendCreatedResponse(Object object, Converter converter, IData p) throws Exception {
        sendResponse(object, ResponseStatus.CREATED, converter, p);
    }

    public void sendUpdatedResponse(Object object, Converter converter, IData p) throws Exception {
        sendResponse(object, ResponseStatus.UPDATED, converter, p);
    }

    public void sendReadResponse(Object object, Converter converter, IData p) throws Exception {
        sendResponse(object, ResponseStatus.SUCCESS, converter, p);
    }

    public void sendDeletedResponse(Object object, Converter converter, IData p) throws Exception {
        sendResponse(object, ResponseStatus.NO_CONTENT, converter, p);
    }

    public void sendActivatedResponse(Object object, Converter converter, IData p) throws Exception {
        sendResponse(object, ResponseStatus.ACTIVATED, converter, p);
    }

    public void sendDeactivatedResponse(Object object, Converter converter, IData p) throws Exception {
        sendResponse(object, ResponseStatus.DEACTIVATED, converter, p);
    }

    public void sendPublishedResponse(Object object, Converter converter, IData p) throws Exception {
        sendResponse(object, ResponseStatus.PUBLISHED, converter, p);
    }

    public void sendUnpublishedResponse(Object object, Converter converter, IData p) throws Exception {
        sendResponse(object, ResponseStatus.UNPUBLISHED, converter, p);
    }

    public void sendNotFoundResponse(Object object, Converter converter, IData p) throws Exception {
        sendResponse(object, ResponseStatus.NOT_FOUND, converter, p);
    }

    public void sendErrorResponse(Object object, Converter converter, IData p) throws Exception {
        sendResponse(object, ResponseStatus.ERROR, converter, p);
    }

    public void sendUnexpectedErrorResponse(Object object, Converter converter, IData p) throws Exception {
        sendResponse(object, ResponseStatus.UNEXPECTED_ERROR, converter, p);
    }

    private void sendResponse(Object object, ResponseStatus status, Converter converter, IData p) throws Exception {
        // The object must be non-null, or getClass throws a NullPointerException.
        String name = object.getClass().getSimpleName();
        ObjectMapper mapper = new ObjectMapper();
        // The cast needs the object to serialize as a JSON object. A string, number or collection
        // gives another node type and a ClassCastException.
        ObjectNode node = (ObjectNode) mapper.readTree(mapper.writeValueAsString(object));
        // These put calls overwrite any "status" or "message" properties the object itself
        // serialized.
        node.put("status", status.name());
        // For an object of class Plan, if status.getMessage() returned "saved", the message would
        // be "Plan saved".
        node.put("message", new StringBuilder(name).append(" ").append(status.getMessage()).toString());
        // The node is built before clearing, and the original object is not read from the
        // pipeline, so the pipeline ends up holding only the converter's output.
        Service.doInvoke("pub.flow", "clearPipeline", p);
        converter.convertToIData(node, p.getCursor());
    }

}
