package com.zallador.apigateway.runtime.provider.handlers;

/**
 * Contract for the bean that JmsAmqpDeploymentHandler delegates to. The bean is looked up under
 * BEAN_NAME.
 */
public interface ISJmsAmqpDeploymentHandler<T> {

    public static final String BEAN_NAME = "isJmsAmqpDeploymentHandler";

    /**
     * Handles the Deploy event.
     */
    public boolean handleDeploy(T t);

    /**
     * Handles the Undeploy event.
     */
    public void handleUndeploy(T t, boolean serverShutdown);

}
