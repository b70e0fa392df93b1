package com.zallador.pg.filter;

/**
 * Gives the filter processors what they need from the incoming request, whatever the transport.
 */
public interface APIGatewayFilterProcessorDataProvider {

    /**
     * @return the address of the calling client, null when it is not known
     */
    String getClientIpAddress();
}
