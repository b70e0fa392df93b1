/*
 * Unchecked wrapper that carries a configuration failure's underlying cause.
 */
package com.zallador.apigateway.config;

public class ConfigurationException extends RuntimeException {

    public ConfigurationException(final Throwable cause) {
        super(cause);
    }

}
