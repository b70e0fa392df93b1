/*
 * Checks the web UI by fetching its favicon on each configured web port, HTTPS first and then
 * HTTP, trying localhost before the web app's host name. init must run first. It reads both ports
 * from SameHostPortRegistry and the host and context path from the apigateway.ui loadWebAppDetails
 * service, and the requests are built from those fields. Each port gets an entry such as
 * "https_port_9443" holding "ok" or an error message, and any entry that is not "ok" makes the
 * state YELLOW. Exceptions, including the one thrown when every counted port failed, become error
 * results.
 */
package com.zallador.apigateway.is.rest.resource.handler.healthcheck;

import com.zallador.apigateway.core.security.http.AbstractHttpClient;
import com.zallador.apigateway.core.security.http.AcceptAllCertificatesHttpClient;
import com.zallador.apigateway.is.ui.SameHostPortRegistry;
import com.wm.app.b2b.server.Service;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;

import java.util.LinkedHashMap;
import java.util.Map;

public class UIHealth extends AbstractHealthCheck {
    private static final String PORT_OK = "ok";

    private String hostName;
    private int httpPort;
    private int httpsPort;
    private String contextPath;

    @Override
    public HealthResult checkHealth() {
        try {
            init();
            Map<String, String> portMap = doHealthCheck();
            // Empty when neither port is above 0, or when every checked port answered with an
            // empty body.
            if (portMap.isEmpty()) {
                return new HealthErrorResult("No data for UI health check");
            }
            // prepare the result map. We need to transform the entries of "portMap" and add
            // the "status" element
            Map<String, String> resultMap = new LinkedHashMap<>();
            HealthState state = HealthState.GREEN;
            for (Map.Entry<String, String> e : portMap.entrySet()) {
                resultMap.put(e.getKey(), e.getValue());
                // Example: https_port_9443 "ok" with http_port_9072 holding an error message gives
                // YELLOW; when every entry is "ok", the state stays GREEN.
                if (!PORT_OK.equals(e.getValue())) {
                    state = HealthState.YELLOW;
                }
            }
            resultMap.put("status", state.getName());
            putResponseTime(resultMap);
            return new HealthResult(resultMap, state);
        } catch (Exception e) {
            return new HealthErrorResult(e.toString());
        }
    }

    public int getHttpPort() {
        return httpPort;
    }

    public int getHttpsPort() {
        return httpsPort;
    }

    /**
     * Must run before doHealthCheck, which reads the ports and builds URLs from hostName and
     * contextPath. Exceptions from the registry or from the service call propagate, and
     * checkHealth turns them into an error result.
     */
    public void init() throws Exception {
        SameHostPortRegistry portReg = SameHostPortRegistry.getInstance();
        httpPort = portReg.getWebHttpPort();
        httpsPort = portReg.getWebHttpsPort();
        IData pipeline = IDataFactory.create();
        IDataCursor cursor = pipeline.getCursor();
        // Use the service apigateway.ui:loadWebAppDetails to retrieve
        // hostname & context of the ui
        Service.doInvoke("apigateway.ui", "loadWebAppDetails", pipeline);
        // The cursor was created on the pipeline before the call, so host and context are read
        // from that same pipeline after the service returns.
        hostName = IDataUtil.getString(cursor, "host");
        contextPath = IDataUtil.getString(cursor, "context");
    }

    private Map<String, String> doHealthCheck() throws AbstractHttpClient.ErrorResponse {
        Map<String, String> map = new LinkedHashMap<>();

        AbstractHttpClient.ErrorResponse rsp = null;
        int errCount = 0;
        int portCount = 0;
        // A port of 0 or less is neither checked nor counted.
        if (getHttpsPort() > 0) {
            portCount++;
            try {
                performHealthCheck("https", getHttpsPort(), map);
            } catch (AbstractHttpClient.SSLErrorResponse e) {
                // SSL errors are not counted as failures
            } catch (AbstractHttpClient.ErrorResponse e) {
                rsp = e;
                errCount++;
            }
        }
        if (getHttpPort() > 0) {
            portCount++;
            try {
                performHealthCheck("http", getHttpPort(), map);
            } catch (AbstractHttpClient.ErrorResponse e) {
                rsp = e;
                errCount++;
            }
        }
        // throw exception if all checked ports failed. Error message is taken from the last
        // exception
        if (rsp != null && portCount == errCount) {
            throw rsp;
        }
        return map;
    }

    private void performHealthCheck(String protocol, int port, Map<String, String> map)
            throws AbstractHttpClient.ErrorResponse {
        // Adds an entry only on success with a non-empty body, or on final failure. The failure
        // entry is written before rethrowing, so it remains in the map even when doHealthCheck
        // ignores or collects the exception.
        if (port > 0) {
            // try basic call to "localhost"
            String payload = "";
            try {
                payload = performHealthCheck(protocol, "localhost", port);
            } catch (AbstractHttpClient.ErrorResponse e1) {
                // fall back to the host name of the web app
                try {
                    payload = performHealthCheck(protocol, hostName, port);
                } catch (AbstractHttpClient.ErrorResponse e2) {
                    map.put(protocol + "_port_" + port, e2.getErrorMessage());
                    throw e2;
                }
            }
            if (payload.length() > 0) {
                map.put(protocol + "_port_" + port, PORT_OK);
            }
        }
    }

    protected String performHealthCheck(String protocol, String host, int port) throws AbstractHttpClient.ErrorResponse {
        final String url = protocol + "://" + host + ":" + port + "/" + contextPath
                + "/assets/images/favicon.ico";
        // accept all SSL certificates for the UI check
        return new AcceptAllCertificatesHttpClient().getBuilder().withUrl(url).buildGetRequest().perform().getBody();
    }
}
