// Stand-in for the host server's API Gateway hook (not served by any registry): only the members this project calls.
package com.zallador.is.apigateway;

import java.io.IOException;

/** Sends a request state to an internal server (by alias) and returns the state holding its response. */
public interface APIGReqDispatch {

    APIGState forwardToInternalServer(APIGState state, String internalServerAlias) throws APIGException, IOException;
}
