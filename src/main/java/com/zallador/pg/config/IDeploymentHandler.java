package com.zallador.pg.config;

/**
 * Told when a service is deployed to or undeployed from the gateway runtime.
 *
 * @param <T> the service type
 */
public interface IDeploymentHandler<T> {

    /**
     * @return true when the handler deployed its part of the service
     */
    boolean handleDeploy(T service);

    void handleUndeploy(T service, boolean shuttingDown);
}
