/*
 * Represents one REST operation at runtime, identified by service id, path and method type, and
 * derives its identifiers and runtime scope from those three values.
 */
package com.zallador.apigateway.runtime.provider.service.rest;

import com.zallador.apigateway.api.model.ServiceType;
import com.zallador.apigateway.api.model.rest.MethodType;
import com.zallador.apigateway.runtime.provider.service.AbstractPolicyHolder;
import com.zallador.apigateway.runtime.provider.service.IServiceMethod;
import com.zallador.pg.pgmen.RuntimeScope;

public class RestMethod extends AbstractPolicyHolder implements IServiceMethod {

    private MethodType type;

    String serviceId;
    String path;

    public RestMethod(String path, String serviceID, MethodType type) {
        this(path, serviceID, type, ServiceType.REST);
    }

    /**
     * Lets subclasses reuse the same fields with a service type other than REST.
     */
    protected RestMethod(String path, String serviceID, MethodType type, ServiceType serviceType) {
        super(serviceType);
        this.type = type;
        this.serviceId = serviceID;
        this.path = path;
    }

    @Override
    public String getIdentifier() {
        // Example: service s1, path /orders and type GET give s1_/orders_get, which includes the
        // service unlike getResourceID.
        return serviceId + "_" + path + "_" + type.name().toLowerCase();
    }

    public String getPathAndMethod() {
        // Same value as getResourceID: lowercase method first, then path, e.g. get_/orders.
        return type.name().toLowerCase() + "_" + path;
    }

    @Override
    public MethodType getType() {
        return type;
    }

    @Override
    public void setType(MethodType type){
        this.type = type;
    }

    public RuntimeScope getScope() {
        // Builds a new scope object on each call, using the same lowercase method name as the
        // identifiers.
        return new RuntimeScope(serviceId, path, type.name().toLowerCase());
    }

    @Override
    public String getResourceID() {
        return type.name().toLowerCase() + "_" + path;
    }
}
