/*
 * Gives API gateway transport code a handleException entry point that passes the message context,
 * exception and status setter straight to TransportExceptionHandler.
 */
package com.zallador.pg.http;

import com.zallador.pg.rest.RestMessageContext;
import com.zallador.pg.transports.TransportExceptionHandler;

public class APIGatewayTransportExceptionHandler extends TransportExceptionHandler {

    public static void handleException(RestMessageContext msgCtx, Exception exception, HttpStatusSetter statusSetter)
    {
        TransportExceptionHandler.handleException(msgCtx, exception, statusSetter);
    }
}
