package com.zallador.apigateway.api.model.rest;

/**
 * A property whose schema is kept as raw text (for example a schema that could not be parsed into
 * the property model).
 */
public class StringSchemaProperty extends AbstractProperty {
    public static final String TYPE = "StringSchemaProperty";
    private static final long serialVersionUID = 1L;

    private String schema;

    public StringSchemaProperty() {
        this.type = TYPE;
    }

    public StringSchemaProperty(String schema) {
        this.type = TYPE;
        this.schema = schema;
    }

    public String getSchema() {
        return schema;
    }

    public void setSchema(String schema) {
        this.schema = schema;
    }
}
