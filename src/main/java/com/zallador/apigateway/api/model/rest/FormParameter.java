/*
 * Sets the location "formData" at construction and replaces the inherited default collection
 * format with "multi".
 */
package com.zallador.apigateway.api.model.rest;

/**
 * A formData parameter.
 */
public class FormParameter extends com.zallador.apigateway.api.model.rest.openapi.parameter.Parameter {
    private static final long serialVersionUID = 1L;

    public FormParameter() {
        super.setIn("formData");
    }

    @Override
    protected String getDefaultCollectionFormat() {
        return "multi";
    }

}
