package com.zallador.apigateway.api.model.rest;

/**
 * A model whose schema is kept as raw text (for example a schema that could not be parsed into the
 * model classes).
 */
public class StringSchemaModel extends ModelImpl {
    private static final long serialVersionUID = 1L;
    public static final String TYPE = "StringSchemaModel";

    private String schema;

    public StringSchemaModel() {
        setType(TYPE);
    }

    public StringSchemaModel(String schema) {
        setType(TYPE);
        this.schema = schema;
    }

    public String getSchema() {
        return schema;
    }

    public void setSchema(String schema) {
        this.schema = schema;
    }
}
