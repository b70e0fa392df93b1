/*
 * OpenAPI parameter whose location is set to "cookie" when it is constructed; nothing else is
 * added.
 */
package com.zallador.apigateway.api.model.rest;

public class CookieParameter extends com.zallador.apigateway.api.model.rest.openapi.parameter.Parameter {
    private static final long serialVersionUID = 1L;

    public CookieParameter() {
        super.setIn("cookie");
    }
}
