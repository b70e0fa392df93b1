package com.zallador.pg.utils;

import java.util.UUID;

import org.apache.synapse.MessageContext;

/**
 * Makes the ids of gateway objects and the correlation ids of requests.
 */
public final class PGUuidStringGenerator {

    /** Message context property holding the correlation id ("APIGW:" + id). */
    public static final String CORRELATION_ID_PROPERTY = "MedCorrelationID";

    private PGUuidStringGenerator() {
    }

    /**
     * @return a new random UUID string
     */
    public static String generate() {
        return UUID.randomUUID().toString();
    }

    /**
     * @return a new correlation id for a request handled by the given thread: the thread id
     *         followed by a random UUID
     */
    public static String getPGCorrelationID(String threadId) {
        return threadId + "-" + generate();
    }

    /**
     * @return the correlation id of the message context, or null when it has none
     */
    public static String getCorrelationIDFromMsgCntx(MessageContext messageContext) {
        if (messageContext == null) {
            return null;
        }
        Object id = MessageContextUtils.getProperty(messageContext, CORRELATION_ID_PROPERTY);
        return id == null ? null : id.toString();
    }

    /**
     * @return the correlation id of a context wrapper (or message context) as kept by
     *         LoggingContextSupplier, or null when it has none
     */
    public static String getCorrelationIDFromCntxWrapper(Object context) {
        if (context instanceof MessageContextUtils.ContextWrapper) {
            Object id = ((MessageContextUtils.ContextWrapper) context).getProperty(CORRELATION_ID_PROPERTY);
            return id == null ? null : id.toString();
        }
        if (context instanceof MessageContext) {
            return getCorrelationIDFromMsgCntx((MessageContext) context);
        }
        return null;
    }
}
