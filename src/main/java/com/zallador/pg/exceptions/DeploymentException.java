/*
 * Deployment failure built like any PGException, from a source class, a message code with its
 * arguments, and an optional cause.
 */
package com.zallador.pg.exceptions;

/**
 * Deploying an asset to the gateway failed.
 */
public class DeploymentException extends PGException {

    private static final long serialVersionUID = 1L;

    public DeploymentException(Class<?> source, String code, Object... args) {
        super(source, code, args);
    }

    public DeploymentException(Class<?> source, Throwable cause, String code, Object... args) {
        super(source, cause, code, args);
    }
}
