package com.zallador.apigateway.runtime.provider.service;

import com.zallador.apigateway.runtime.provider.service.manager.ServiceFactory;

/**
 * Provider for service factories.
 *
 */
public interface IServiceFactoryProvider {

    /**
     * Interface fields are implicitly public static final; this is the bean lookup name.
     */
    public String BEAN_NAME = "serviceFactoryProvider";

    /**
     * Looks up the responsible factory.
     *
     */
    ServiceFactory getServiceFactory(String apiID);
}
