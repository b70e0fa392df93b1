package com.zallador.pg.mediators.errorprocessing;

import com.zallador.pg.init.BeanConfigUtil;

/**
 * Access to the gateway-wide error processing settings (the configuration "errorProcessing").
 */
public final class ErrorProcessingUtils {

    public static final String ERROR_PROCESSING_CONFIG_ID = "errorProcessing";

    public static final String DEFAULT_ERROR_MESSAGE = "defaultErrorMessage";

    private ErrorProcessingUtils() {
    }

    /**
     * @return the value of the error processing setting, null when it is not set
     */
    public static Object getGlobalErrorProperty(String propertyName) {
        return BeanConfigUtil.getGlobalErrorProperty(propertyName, ERROR_PROCESSING_CONFIG_ID);
    }

    /**
     * @return the configured default error message with $ERROR_MESSAGE replaced by the given message;
     *         the message itself when no default message is configured
     */
    public static String getDefaultErrorMessage(String errorMessage) {
        Object template = getGlobalErrorProperty(DEFAULT_ERROR_MESSAGE);
        String message = errorMessage == null ? "" : errorMessage;
        if (!(template instanceof String) || ((String) template).isEmpty()) {
            return message;
        }
        return ((String) template).replace("$ERROR_MESSAGE", message);
    }
}
