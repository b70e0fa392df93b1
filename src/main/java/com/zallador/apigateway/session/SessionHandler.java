package com.zallador.apigateway.session;

public interface SessionHandler {

    /**
     * Interface fields are implicitly public static final, so this is a constant.
     */
    public String BEAN_NAME = "sessionHandler";

    /**
     * Returns the current sessionId
     *
     * @return is the session in the current request
     */
    public String getCurrentSessionID();
}
