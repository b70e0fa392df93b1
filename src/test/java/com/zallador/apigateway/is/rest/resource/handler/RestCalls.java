package com.zallador.apigateway.is.rest.resource.handler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.zallador.apigateway.is.ResourceType;
import com.zallador.apigateway.is.init.GatewayStart;

/**
 * REST calls by resource id and sub-path, through {@link HandlerCall}, with the documents and the API the tests of
 * the API management resources build on.
 */
public final class RestCalls {

    /** The HTTP status of the last call: the one the handler set, else the one DELETE returned, else null. */
    public static Integer status;

    private RestCalls() {
    }

    public static void start() throws Exception {
        GatewayStart.behindLicenceCheck();
    }

    /** Runs the method's handler with $resourceID and $path (when not null) and the values; returns the answer. */
    public static IData call(ResourceType type, String method, String id, String path, Object... values) throws Exception {
        List<Object> pipeline = new ArrayList<>();
        if (id != null) {
            pipeline.addAll(Arrays.asList("$resourceID", id));
        }
        if (path != null) {
            pipeline.addAll(Arrays.asList("$path", path));
        }
        pipeline.addAll(Arrays.asList(values));
        status = null;
        HandlerCall call = HandlerCall.call(type, method, pipeline.toArray());
        status = call.status;
        return call.answer;
    }

    @SuppressWarnings("unchecked")
    public static <T> T value(IData data, String... path) {
        return (T) HandlerCall.value(data, path);
    }

    /** A document from key, value pairs. */
    public static IData doc(Object... values) {
        IData data = IDataFactory.create();
        IDataCursor cursor = data.getCursor();
        for (int i = 0; i < values.length; i += 2) {
            cursor.insertAfter((String) values[i], values[i + 1]);
        }
        return data;
    }

    /** Creates an inactive REST API with one resource from an OpenAPI definition in the body; returns its id. */
    public static String createApi(String name) throws Exception {
        IData definition = doc("openapi", "3.0.1", "info", doc("title", name, "version", "1.0"),
                "paths", doc("/pets", doc("get", doc("responses", doc("200", doc("description", "ok"))))));
        return value(call(ResourceType.API, "POST", null, null, "type", "openapi", "apiDefinition", definition,
                "apiName", name), "apiResponse", "api", "id");
    }
}
