/*
 * Names the two supported registry kinds. Each constant carries a string equal to its own name,
 * which toString returns and Jackson writes as the JSON value through @JsonValue.
 */
package com.zallador.apigateway.api.model.alias;

import com.fasterxml.jackson.annotation.JsonValue;

import io.swagger.annotations.ApiModelProperty;

public enum  ServiceRegistryType {

    SERVICE_CONSUL("SERVICE_CONSUL"),
    EUREKA("EUREKA");


    @ApiModelProperty(name = "servireRegistryType", value = "Type of ServiceRegistry ")
    private final String serviceRegistryType;

    ServiceRegistryType(String serviceRegistryType){
        this.serviceRegistryType = serviceRegistryType;
    }

    @JsonValue
    @Override
    public String toString() {
        return serviceRegistryType;
    }
}
