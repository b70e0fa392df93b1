// Stand-in for the host server's class (not served by any registry): only the members this project calls.
package com.wm.app.b2b.server;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSName;
import com.wm.net.HttpHeader;

/**
 * Invokes host services by interface and service name. The stand-in host runs its few built-in
 * pub.flow services (clearPipeline and the HTTP response setters), wm.server.access:userAdd, the
 * administration services of ServerAdminServices, the licence services of LicenseServices, the cluster
 * services of ClusterServices, the MIME and HTTP client services of MimeServices and the services
 * registered with it; any other name is a package's Java service (see javaService).
 */
public class Service {

    /**
     * A service the stand-in host can run: takes the input pipeline, returns the output pipeline.
     */
    public interface Handler {
        IData invoke(IData pipeline) throws Exception;
    }

    /** Private-data keys of the invoke state under which the pub.flow response setters keep what they set. */
    public static final String RESPONSE_CODE = "pub.flow:responseCode";
    public static final String RESPONSE_REASON = "pub.flow:reasonPhrase";
    public static final String RESPONSE_HEADERS = "pub.flow:responseHeaders";
    public static final String RESPONSE_BODY = "pub.flow:responseBody";
    public static final String RESPONSE_CONTENT_TYPE = "pub.flow:contentType";

    private static final Map<String, Handler> SERVICES = new ConcurrentHashMap<>();

    static {
        register("pub.flow", "clearPipeline", Service::clearPipeline);
        register("pub.flow", "setResponseCode", Service::setResponseCode);
        register("pub.flow", "setResponseHeader", Service::setResponseHeader);
        register("pub.flow", "setResponse", Service::setResponse);
        register("pub.flow", "setResponse2", Service::setResponse);
        register("pub.flow", "getTransportInfo", pipeline -> {
            HTTPServerUtil.getTransportInfo(pipeline, false);
            return pipeline;
        });
        register("wm.server.access", "userAdd", Service::userAdd);
        ServerAdminServices.register();
        ServerSettingsServices.register();
        LicenseServices.register();
        ClusterServices.register();
        MimeServices.register();
        MessagingServices.register();
        OutboundPasswordServices.register();
        ServerLogServices.register();
        com.wm.security.keystore.KeyStoreServices.register();
        PortServices.register();
        AccountLockServices.register();
        OAuthClientServices.register();
        ShutdownServices.register();
        DiagnosticServices.register();
    }

    public static void register(String interfaceName, String serviceName, Handler handler) {
        SERVICES.put(interfaceName + ":" + serviceName, handler);
    }

    public static IData doInvoke(String interfaceName, String serviceName, IData pipeline) throws Exception {
        return invoke(interfaceName + ":" + serviceName, pipeline);
    }

    public static IData doInvoke(NSName serviceName, IData pipeline) throws Exception {
        return invoke(serviceName.getFullName(), pipeline);
    }

    private static IData invoke(String fullName, IData pipeline) throws Exception {
        Handler handler = SERVICES.getOrDefault(fullName, in -> javaService(fullName, in));
        IData input = pipeline == null ? IDataFactory.create() : pipeline;
        InvokeState state = InvokeState.getCurrentState();
        IData previous = state == null ? null : state.getPipeline();
        if (state != null) {
            state.setPipeline(input);
        }
        try {
            IData output = handler.invoke(input);
            return output == null ? IDataFactory.create() : output;
        } finally {
            if (state != null) {
                state.setPipeline(previous);
            }
        }
    }

    // A package's Java service: apigateway.ui:loadWebAppDetails runs apigateway.ui.loadWebAppDetails(pipeline).
    private static IData javaService(String fullName, IData pipeline) throws Exception {
        String[] name = fullName.split(":");
        Method method;
        try {
            // Any name not registered is resolved by reflection, with the interface part taken as
            // a class name and the service part as a public static method taking IData. Flow
            // services and any other service kind that the host would find in its namespace give
            // "Service not found" here. The method's return value is ignored, so the service's
            // output is whatever it left in the input pipeline.
            method = Class.forName(name[0]).getMethod(name[1], IData.class);
        } catch (ReflectiveOperationException | RuntimeException e) {
            throw new ServiceException("Service not found: " + fullName);
        }
        try {
            method.invoke(null, pipeline);
        } catch (InvocationTargetException e) {
            throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
        }
        return pipeline;
    }

    /**
     * Runs the service on its own thread, as the calling thread's user; getData() waits for it.
     */
    public static ServiceThread doThreadInvoke(String interfaceName, String serviceName, IData pipeline) {
        InvokeState callerState = InvokeState.getCurrentState();
        ServiceThread thread = new ServiceThread(interfaceName + ":" + serviceName, pipeline, () -> {
            if (callerState != null) {
                InvokeState.setCurrentState((InvokeState) callerState.clone());
            }
            return doInvoke(interfaceName, serviceName, pipeline);
        });
        thread.start();
        return thread;
    }

    /**
     * The HTTP request header of the request the calling thread serves, or null outside an HTTP request.
     */
    public static HttpHeader getHttpRequestHeader() {
        InvokeState state = InvokeState.getCurrentState();
        if (state != null && state.getProtocolInfoIf() instanceof HTTPState) {
            return ((HTTPState) state.getProtocolInfoIf()).getReqHdr();
        }
        return null;
    }

    // pub.flow:clearPipeline - drops every field except those named in "preserve".
    private static IData clearPipeline(IData pipeline) {
        IDataCursor cursor = pipeline.getCursor();
        String[] preserve = IDataUtil.getStringArray(cursor, "preserve");
        Set<String> keep = preserve == null ? new HashSet<>() : new HashSet<>(Arrays.asList(preserve));
        List<String> drop = new ArrayList<>();
        while (cursor.next()) {
            if (!keep.contains(cursor.getKey())) {
                drop.add(cursor.getKey());
            }
        }
        for (String key : drop) {
            while (cursor.first(key)) {
                cursor.delete();
            }
        }
        cursor.destroy();
        return pipeline;
    }

    /**
     * The pub.flow response setters only store what they set as private data of the invoke state,
     * creating one for the calling thread when there is none. The host applies the code, headers
     * and body to the HTTP response of the request being served.
     */
    private static InvokeState responseState() {
        InvokeState state = InvokeState.getCurrentState();
        if (state == null) {
            state = InvokeState.create();
            InvokeState.setCurrentState(state);
        }
        return state;
    }

    // pub.flow:setResponseCode - responseCode, reasonPhrase.
    private static IData setResponseCode(IData pipeline) throws ServiceException {
        IDataCursor cursor = pipeline.getCursor();
        String code = IDataUtil.getString(cursor, "responseCode");
        String reason = IDataUtil.getString(cursor, "reasonPhrase");
        cursor.destroy();
        int status;
        try {
            status = Integer.parseInt(code == null ? "" : code.trim());
        } catch (NumberFormatException e) {
            throw new ServiceException("Invalid responseCode: " + code);
        }
        InvokeState state = responseState();
        state.setPrivateData(RESPONSE_CODE, status);
        state.setPrivateData(RESPONSE_REASON, reason);
        return pipeline;
    }

    // pub.flow:setResponseHeader - fieldName, fieldValue.
    @SuppressWarnings("unchecked")
    private static IData setResponseHeader(IData pipeline) throws ServiceException {
        IDataCursor cursor = pipeline.getCursor();
        String name = IDataUtil.getString(cursor, "fieldName");
        String value = IDataUtil.getString(cursor, "fieldValue");
        cursor.destroy();
        if (name == null || name.isEmpty()) {
            throw new ServiceException("fieldName is required");
        }
        InvokeState state = responseState();
        Map<String, String> headers = (Map<String, String>) state.getPrivateData(RESPONSE_HEADERS);
        if (headers == null) {
            headers = new LinkedHashMap<>();
            state.setPrivateData(RESPONSE_HEADERS, headers);
        }
        headers.put(name, value);
        return pipeline;
    }

    // wm.server.access:userAdd - username, password; adds a local user and answers success and message.
    private static IData userAdd(IData pipeline) {
        IDataCursor cursor = pipeline.getCursor();
        String name = IDataUtil.getString(cursor, "username");
        User user = UserManager.addUser(name);
        if (user != null) {
            user.setPassword(IDataUtil.getString(cursor, "password"));
        }
        IDataUtil.put(cursor, "success", user != null);
        IDataUtil.put(cursor, "message", user != null ? "User " + name + " added" : "Cannot add user " + name);
        cursor.destroy();
        return pipeline;
    }

    // pub.flow:setResponse / setResponse2 - responseString or responseBytes, contentType, encoding.
    private static IData setResponse(IData pipeline) {
        IDataCursor cursor = pipeline.getCursor();
        Object bytes = IDataUtil.get(cursor, "responseBytes");
        String text = IDataUtil.getString(cursor, "responseString");
        String contentType = IDataUtil.getString(cursor, "contentType");
        String encoding = IDataUtil.getString(cursor, "encoding");
        cursor.destroy();
        byte[] body;
        if (bytes instanceof byte[]) {
            body = (byte[]) bytes;
        } else if (text != null) {
            Charset charset = encoding == null || encoding.isEmpty() ? StandardCharsets.UTF_8 : Charset.forName(encoding);
            body = text.getBytes(charset);
        } else {
            body = new byte[0];
        }
        InvokeState state = responseState();
        state.setPrivateData(RESPONSE_BODY, body);
        state.setPrivateData(RESPONSE_CONTENT_TYPE, contentType);
        return pipeline;
    }
}
