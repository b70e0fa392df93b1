package com.zallador.pg.filter;

/**
 * The data of one incoming request handed to each filter processor.
 */
public class APIGatewayFilterProcessorData {

    private final APIGatewayFilterProcessorDataProvider provider;

    public APIGatewayFilterProcessorData(APIGatewayFilterProcessorDataProvider provider) {
        this.provider = provider;
    }

    public APIGatewayFilterProcessorDataProvider getProvider() {
        return provider;
    }

    public String getClientIpAddress() {
        return provider == null ? null : provider.getClientIpAddress();
    }
}
