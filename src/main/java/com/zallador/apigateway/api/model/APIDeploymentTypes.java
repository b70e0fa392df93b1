package com.zallador.apigateway.api.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

/**
 * Enum stating supported types of deployment.
 */
public enum APIDeploymentTypes {

    /**
     * These names are the JSON values; forValue must list the same strings.
     */
    API_GATEWAY("APIGateway"),
    MICROGATEWAY("Microgateway"),
    MICROGATEWAY_PROXY("MicrogatewayProxy"),
    APPMESH("AppMesh");

    private String name;

    APIDeploymentTypes(String name) {
        this.name = name;
    }

    /**
     * Method to get the {@link APIDeploymentTypes} enum value for a string.
     *
     * @param value the string
     * @return APIDeploymentTypes {@link APIDeploymentTypes} instance
     */
    @JsonCreator
    public static APIDeploymentTypes forValue(String value) {
        // A null value throws NullPointerException from the switch. Any unknown string maps to
        // API_GATEWAY instead of failing.
        switch (value) {
            case "APIGateway":
                return API_GATEWAY;
            case "Microgateway":
                return MICROGATEWAY;
            case "MicrogatewayProxy":
                return MICROGATEWAY_PROXY;
            case "AppMesh":
                return APPMESH;
            default:
                return API_GATEWAY;
        }
    }

    /**
     * Method to get the string value for this enum.
     *
     * @return the string value
     */
    @JsonValue
    public String getValue() {
        return name;
    }

    @Override
    public String toString() {
        return name;
    }
}
