/*
 * Wraps an APIGatewayConfig under a single apigw property, so a document with a top-level apigw
 * key can bind to it.
 */
package com.zallador.apigateway.config.models;

public class APIGatewayYAMLConfig {

    private APIGatewayConfig apigw;

    public APIGatewayConfig getApigw() {
        return apigw;
    }

    public void setApigw(APIGatewayConfig apigw) {
        this.apigw = apigw;
    }

    @Override
    public String toString() {
        return "APIGatewayYAMLConfig{" +
                "apigw=" + apigw +
                '}';
    }
}
