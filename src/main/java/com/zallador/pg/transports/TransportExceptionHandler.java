package com.zallador.pg.transports;

import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import javax.net.ssl.SSLException;

import com.zallador.pg.http.HttpStatusSetter;
import com.zallador.pg.rest.RestMessageContext;

/**
 * Turns an exception raised while calling a native service into the HTTP status of the response.
 */
public class TransportExceptionHandler {

    /** Property holding the exception of a failed native service call. */
    public static final String TRANSPORT_EXCEPTION = "pg.transport.exception";

    protected TransportExceptionHandler() {
    }

    /**
     * Records the exception on the message and sets the status: 504 when the service did not answer
     * in time, 502 when it could not be reached, else 500.
     */
    public static void handleException(RestMessageContext msgCtx, Exception exception, HttpStatusSetter statusSetter) {
        if (msgCtx == null || exception == null) {
            return;
        }
        msgCtx.setProperty(TRANSPORT_EXCEPTION, exception);
        Throwable root = rootCause(exception);
        String status;
        String message;
        if (root instanceof SocketTimeoutException) {
            status = "504";
            message = "Gateway Timeout";
        } else if (root instanceof ConnectException || root instanceof UnknownHostException
                || root instanceof NoRouteToHostException || root instanceof SSLException) {
            status = "502";
            message = "Bad Gateway";
        } else {
            status = "500";
            message = "Internal Server Error";
        }
        if (statusSetter != null) {
            statusSetter.setHttpStatus(msgCtx, status, message);
        }
    }

    private static Throwable rootCause(Throwable t) {
        Throwable current = t;
        int depth = 0;
        while (current.getCause() != null && current.getCause() != current && depth++ < 20) {
            if (current instanceof SocketTimeoutException || current instanceof ConnectException
                    || current instanceof UnknownHostException) {
                return current;
            }
            current = current.getCause();
        }
        return current;
    }
}
