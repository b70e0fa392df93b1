/*
 * Path-located parameter whose constructor presets the in value to "path" before any setter runs.
 */
package com.zallador.apigateway.api.model.rest;

public class PathParameter extends com.zallador.apigateway.api.model.rest.openapi.parameter.Parameter {
    private static final long serialVersionUID = 1L;
    public static final String PATH = "path";

    /**
     * A path parameter is always required.
     */
    public PathParameter() {
        super.setIn(PATH);
        super.setRequired(true);
    }
}
