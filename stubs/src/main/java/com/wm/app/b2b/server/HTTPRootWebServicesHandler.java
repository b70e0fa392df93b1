// Stand-in for the host server's class (not served by any registry): only the members this project calls.
package com.wm.app.b2b.server;

import com.wm.app.b2b.server.wss.HTTPTransportListener;

/**
 * The host's "ws" directive: hands web service requests to the Axis2 HTTP transport listener set here.
 */
public class HTTPRootWebServicesHandler {

    private static volatile HTTPTransportListener listener;

    /** Makes the listener the handler of the "ws" directive. */
    public static void setHTTPTransportListener(HTTPTransportListener transportListener) {
        listener = transportListener;
        HTTPDispatch.addHandler("ws", transportListener);
    }
}
