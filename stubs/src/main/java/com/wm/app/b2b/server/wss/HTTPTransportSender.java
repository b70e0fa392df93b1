// Stand-in for the host server's class (not served by any registry): only the members this project calls.
package com.wm.app.b2b.server.wss;

import org.apache.axis2.transport.http.CommonsHTTPTransportSender;

/**
 * The host's Axis2 HTTP(S) transport sender: Axis2's HTTP sender.
 */
public class HTTPTransportSender extends CommonsHTTPTransportSender {
}
