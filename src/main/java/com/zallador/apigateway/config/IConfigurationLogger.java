package com.zallador.apigateway.config;

/**
 * Logger used while loading and storing API Gateway configuration. Consumers provide their own implementation.
 */
public interface IConfigurationLogger {

    /**
     * The class argument names the caller; this package passes getClass().
     */
    public void debugString(final String message, Class clazz);

    public void infoString(final String message, Class clazz);

    public void errorString(final String message, Class clazz);
}
