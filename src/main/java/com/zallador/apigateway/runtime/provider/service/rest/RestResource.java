/*
 * Groups the runtime methods of one REST resource, at most one per method type.
 */
package com.zallador.apigateway.runtime.provider.service.rest;

import com.zallador.apigateway.api.model.rest.MethodType;
import com.zallador.apigateway.runtime.provider.service.IServiceResource;

import java.util.EnumMap;

public class RestResource implements IServiceResource<RestMethod> {

    private EnumMap<MethodType, RestMethod> methods = new EnumMap<>(MethodType.class);

    @Override
    public void addMethod(RestMethod method) {
        // A second method with the same type replaces the first.
        methods.put(method.getType(), method);
    }

    @Override
    public RestMethod getMethod(MethodType methodType) {
        return methods.get(methodType);
    }

    @Override
    public EnumMap<MethodType, RestMethod> getMethods() {
        // Returns the live map, so changes made by callers affect this resource.
        return methods;
    }

    @Override
    public void setMethods(EnumMap<MethodType, RestMethod> methods) {
        // Replaces the whole map rather than copying its entries.
        this.methods = methods;
    }
}
