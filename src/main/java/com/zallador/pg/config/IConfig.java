package com.zallador.pg.config;

import com.zallador.pg.rest.RestMessageContext;

/**
 * Server settings and the invocation state of the host.
 */
public interface IConfig {

    String getProperty(String value, String key);

    String getProperty(String key);

    boolean getBooleanProperty(String key, boolean defaultValue);

    String getInvokingHostAddress();

    void createInvokeState();

    void setResponse(RestMessageContext msgCtx, String statusCode, String statusMessage);
}
