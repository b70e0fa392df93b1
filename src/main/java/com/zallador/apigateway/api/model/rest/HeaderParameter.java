/*
 * Header component used as a parameter, with its location set at construction to "header", the
 * same text as HEADER.
 */
package com.zallador.apigateway.api.model.rest;

import com.zallador.apigateway.api.model.rest.openapi.component.Header;

/**
 * A header parameter.
 */
public class HeaderParameter extends Header {

    private static final long serialVersionUID = 1L;
    public static final String HEADER = "header";

    public HeaderParameter() {
        super.setIn("header");
    }

}
