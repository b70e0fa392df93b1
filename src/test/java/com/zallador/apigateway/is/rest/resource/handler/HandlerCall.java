package com.zallador.apigateway.is.rest.resource.handler;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.wm.app.b2b.server.HTTPRequest;
import com.wm.app.b2b.server.HTTPState;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.ServerThread;
import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.Session;
import com.wm.app.b2b.server.UserManager;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.net.HttpHeader;
import com.wm.util.coder.IDataJSONCoder;
import com.zallador.apigateway.is.ResourceType;
import com.zallador.pg.init.BeanConfigUtil;

/**
 * A REST request as the host serves it: the handler of restResourceHandlerFactory runs on a server thread, as
 * Administrator, with the request's pipeline ($resourceID, $path, query values and the JSON body's fields).
 */
public final class HandlerCall {

    /** The answer pipeline. */
    public final IData answer;

    /** The response code the handler set, else the one DELETE returned, else null. */
    public final Integer status;

    /** The response body the handler set, else null. */
    public final byte[] body;

    private HandlerCall(IData answer, Integer status, byte[] body) {
        this.answer = answer;
        this.status = status;
        this.body = body;
    }

    /**
     * The request pipeline: key, value, key, value...; a JSON object text under the key "json" adds its fields; a key
     * "header:name" is an HTTP request header, not a pipeline value.
     */
    private static IData pipeline(Object... keysAndValues) throws Exception {
        IData pipeline = IDataFactory.create();
        IDataCursor cursor = pipeline.getCursor();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            String key = (String) keysAndValues[i];
            if ("json".equals(key)) {
                // The host decodes a JSON body with its coder into the pipeline.
                IDataUtil.merge(new IDataJSONCoder().decode(new ByteArrayInputStream(
                        ((String) keysAndValues[i + 1]).getBytes(StandardCharsets.UTF_8))), pipeline);
            } else if (!key.startsWith("header:")) {
                IDataUtil.put(cursor, key, keysAndValues[i + 1]);
            }
        }
        cursor.destroy();
        return pipeline;
    }

    public static HandlerCall call(ResourceType type, String method, Object... keysAndValues) throws Exception {
        IData pipeline = pipeline(keysAndValues);
        IResourceHandler handler = ((RestResourceHandlerFactory) BeanConfigUtil.getInstance()
                .getBean("restResourceHandlerFactory")).getResourceHandler(type);
        InvokeState state = InvokeState.create();
        state.setUser(UserManager.getUser("Administrator"));
        state.setSession(new Session("HandlerCall", 60000, state.getUser()));
        HttpHeader header = new HttpHeader(HttpHeader.REQUEST, HttpHeader.getRequestType(method), "/rest/apigateway");
        for (int i = 0; i < keysAndValues.length; i += 2) {
            if (((String) keysAndValues[i]).startsWith("header:")) {
                header.addField(((String) keysAndValues[i]).substring("header:".length()), (String) keysAndValues[i + 1]);
            }
        }
        new HTTPState(state, new HTTPRequest(header, null), null, "HTTP", "127.0.0.1", 5555, "127.0.0.1");
        Exception[] failure = new Exception[1];
        Integer[] deleted = new Integer[1];
        InvokeState.setCurrentState(state);
        ServerThread thread = new ServerThread(() -> {
            try {
                switch (method) {
                case "GET": handler.handleGetRequest(pipeline); break;
                case "POST": handler.handlePostRequest(pipeline); break;
                case "PUT": handler.handlePutRequest(pipeline); break;
                case "PATCH": handler.handlePatchRequest(pipeline); break;
                default: deleted[0] = handler.handleDeleteRequest(pipeline);
                }
            } catch (Exception e) {
                failure[0] = e;
            }
        });
        InvokeState.setCurrentState(null);
        thread.start();
        thread.join();
        if (failure[0] != null) {
            throw failure[0];
        }
        InvokeState answered = thread.getInvokeState();
        Integer status = (Integer) answered.getPrivateData(Service.RESPONSE_CODE);
        return new HandlerCall(pipeline, status != null ? status : deleted[0],
                (byte[]) answered.getPrivateData(Service.RESPONSE_BODY));
    }

    /** The response body the handler set, read as JSON. */
    public JsonNode json() throws Exception {
        return new ObjectMapper().readTree(body);
    }

    /** The answer's value at a path of keys, e.g. get("stage", "id"). */
    public Object get(String... path) {
        return value(answer, path);
    }

    /** A document's value at a path of keys. */
    public static Object value(IData document, String... path) {
        Object value = document;
        for (String key : path) {
            value = value instanceof IData ? IDataUtil.get(((IData) value).getCursor(), key) : null;
        }
        return value;
    }
}
