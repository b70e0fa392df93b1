// Stand-in for the host server's API Gateway hook (not served by any registry): only the members this project calls.
package com.zallador.is.apigateway;

/** Processes requests the host hands to the gateway. */
public interface APIGRequestProcessor {

    APIGState processRequest(APIGState state);

    boolean isMediatorRequest(APIGState state);

    boolean isMediatorRequest(String requestUrl);
}
