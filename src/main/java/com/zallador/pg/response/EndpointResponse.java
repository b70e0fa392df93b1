package com.zallador.pg.response;

/**
 * The response of an endpoint invoked by the server manager. It is also an {@link APIPortalResponse},
 * as the portal operations read the same result.
 */
public class EndpointResponse extends APIPortalResponse {

    private static final long serialVersionUID = 1L;
}
