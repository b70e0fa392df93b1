/*
 * Probes whether a URL can be reached by issuing a GET through ISServerManager.performRequestViaIS
 * and maps the failure to a short code: "host" for an unknown host, "port" for a refused
 * connection, "ssl" for a failed handshake. The three-argument overload builds the URL and
 * delegates to the single-string one. A null result means the request went through or failed for
 * some other reason.
 */
package com.zallador.apigateway.is.rest.resource.handler.microgateway;

import com.zallador.apigateway.is.managers.ISServerManager;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;

import java.net.ConnectException;
import java.net.UnknownHostException;

import javax.net.ssl.SSLHandshakeException;

public class MicroGatewayAccessCheck {

    private static final PGLoggingResources LOG_RES = new PGLoggingResources(MicroGatewayAccessCheck.class, ILoggerProvider.LoggingFacility.ADMINISTRATION);

    // check either host or port or ssl failed or not
    public String checkAccessible(String transport, String host, String port) {
        // build url string
        final String checkUrl = transport + "://" + host + ":" + port;
        // check using the built url
        return checkAccessible(checkUrl);
    }

    public String checkAccessible(String checkUrl) {
        LOG_RES.logger().traceString("checkAccessible(): url: " + checkUrl);

        // prepare service input
        final IData id = IDataFactory.create();
        // The fresh IData serves as the service input, so method and url are appended in order
        // through this cursor.
        final IDataCursor idc = id.getCursor();
        idc.insertAfter("method", "GET");  // "GET" should work if url is accessible
        idc.insertAfter("url", checkUrl);

        try {
            // invoke service
            ISServerManager.performRequestViaIS(idc, id);
        } catch (ServiceException e) {
            // Only the direct cause is inspected, so an unknown host wrapped one level deeper
            // falls through and yields null.
            LOG_RES.logger().traceString("checkAccessible(): ServiceException caused by: " + e.getCause());
            if (e.getCause() instanceof UnknownHostException) {
                return "host";
            }
            if (e.getCause() instanceof ConnectException) {
                return "port";
            }
            if (e.getCause() instanceof SSLHandshakeException) {
                return "ssl";
            }
        } catch (UnknownHostException e) {
            LOG_RES.logger().traceString("checkAccessible(): UnknownHostException");
            return "host";
        } catch (ConnectException e) {
            LOG_RES.logger().traceString("checkAccessible(): ConnectException: " + e.getMessage());
            return "port";
        } catch (SSLHandshakeException e) {
            LOG_RES.logger().traceString("checkAccessible(): SSLHandshakeException: " + e.getMessage());
            return "ssl";
        } catch (Exception e) {
            // Any other failure is only traced, and the method returns null.
            LOG_RES.logger().traceString("checkAccessible(): Exception " + e);
        }

        // null covers both a successful request and an uncategorized failure.
        return null;
    }
}
