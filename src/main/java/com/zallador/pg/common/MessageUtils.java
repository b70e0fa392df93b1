/*
 * Looks up localized text for message codes through one shared logging-resources instance bound to
 * the gateway commons facility.
 */
package com.zallador.pg.common;

import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;

/**
 * Gives the text of a coded message of the gateway commons.
 */
public final class MessageUtils {

    private static final PGLoggingResources LOG_RES = new PGLoggingResources(MessageUtils.class,
            ILoggerProvider.LoggingFacility.GATEWAY_COMMONS);

    private MessageUtils() {
    }

    public static String getMessage(String code) {
        return getMessage(code, new Object[0]);
    }

    public static String getMessage(String code, Object[] args) {
        // A null args array is replaced by an empty one, so codes without placeholders can be
        // passed null.
        return LOG_RES.getLocalizedMessage(code, args == null ? new Object[0] : args);
    }
}
