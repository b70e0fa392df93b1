/*
 * Security scheme definition whose type is set to "basic" on construction; it adds no fields.
 */
package com.zallador.apigateway.api.model.rest;

/**
 * Used for Basic Authorization
 */
public class BasicAuthDefinition extends AbstractSecuritySchemeDefinition {
    private static final long serialVersionUID = 1L;

    public BasicAuthDefinition() {
        type = "basic";
    }
}
