package com.zallador.apigateway.runtime.provider.service;

import com.zallador.apigateway.api.model.rest.MethodType;

/**
 * Description for an exposed HTTP method.
 */
public interface IServiceMethod {

    /**
     * Identifies which HTTP method this description covers.
     */
    MethodType getType();

    void setType(MethodType type);
}
