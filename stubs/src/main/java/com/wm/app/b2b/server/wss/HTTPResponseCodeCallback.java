// Stand-in for the host server's interface (not served by any registry): only the members this project calls.
package com.wm.app.b2b.server.wss;

import org.apache.axis2.context.MessageContext;

import com.zallador.pg.axis2.transports.ResponseCode;

/**
 * Tells the host's web service transport which HTTP status to answer a message with.
 */
public interface HTTPResponseCodeCallback {

    ResponseCode getResponseCode(MessageContext ctx);
}
