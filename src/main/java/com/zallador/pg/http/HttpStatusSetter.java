package com.zallador.pg.http;

import org.apache.synapse.MessageContext;

/**
 * Sets the HTTP status code and message that the client receives for a message.
 */
@FunctionalInterface
public interface HttpStatusSetter {

    void setHttpStatus(MessageContext msgCtx, String statusCode, String statusMessage);
}
