package com.zallador.pg.logging.provider;

import com.webmethods.sc.LocalizedMessage;

/**
 * Logging resources of one facility: the logger and the message helpers. Messages are codes
 * ("0300.0001") with arguments; there is no message catalogue.
 */
public interface ILoggingResources {

    ILogger logger();

    String bundleName();

    LocalizedMessage newMessage(String code, Object... args);

    String getLocalizedMessage(String code, Object... args);

    String getExceptionAsString(Throwable t);
}
