package com.zallador.pg.pgmen;

import java.util.UUID;

/**
 * Helpers for the request handlers that feed the policy engine.
 */
public class BasePgMenHandlerHelper {

    protected BasePgMenHandlerHelper() {
    }

    /**
     * A new id for one API invocation.
     */
    public static String getInvocationId() {
        return UUID.randomUUID().toString();
    }
}
