/*
 * Adds nothing to Parameter: a separate type with the same fields and behaviour.
 */
package com.zallador.apigateway.api.model.rest.openapi.parameter;

public class RefParameter extends Parameter {

}
