/*
 * Query-located parameter whose constructor presets the in value to "query"; unlike PathParameter
 * it does not touch required.
 */
package com.zallador.apigateway.api.model.rest;

public class QueryParameter extends com.zallador.apigateway.api.model.rest.openapi.parameter.Parameter {
    private static final long serialVersionUID = 1L;
    public static final String QUERY = "query";

    public QueryParameter() {
        super.setIn(QUERY);
    }
}
