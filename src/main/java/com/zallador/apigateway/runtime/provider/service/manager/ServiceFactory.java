package com.zallador.apigateway.runtime.provider.service.manager;

import com.zallador.pg.service.Service;

import java.io.Serializable;

/**
 * Turns serialized service data into a Service; createService may throw any checked exception.
 */
public interface ServiceFactory {

    /**
     * Creates a service from the given service data.
     *
     * @param serviceData the service data
     * @return the service
     */
    Service createService(Serializable serviceData) throws Exception;

    /**
     * Set hot deployment.
     */
    void setHotDeployment(boolean hotDeployment);

    void postCreateService(String identifier);

}
