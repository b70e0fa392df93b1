package com.zallador.apigateway.runtime.provider.service;

import com.zallador.apigateway.api.model.rest.MethodType;

import java.util.EnumMap;

/**
 * A service resource holding its exposed HTTP methods.
 *
 * @param <T> Specific IServiceMethod that should be stored at the service resource.
 */
public interface IServiceResource<T> {

    /**
     * At most one method is held per MethodType, since methods are kept in an EnumMap keyed by
     * type.
     */
    IServiceMethod getMethod(MethodType method);

    /**
     * Adds a service method to this resource.
     *
     * @param serviceMethod The service method to be added.
     */
    void addMethod(T serviceMethod);

    /**
     * Iteration over an EnumMap follows the declaration order of MethodType.
     */
    EnumMap<MethodType, T> getMethods();

    void setMethods(EnumMap<MethodType, T> methods);
}
