/*
 * Maps three fixed schema kinds to their lowercase string names and back.
 */
package com.zallador.apigateway.model.api;

public enum SchemaType {
    TRIVIAL("trivial"),
    OBJECT("object"),
    ARRAY("array");

    private String schemaType;

    SchemaType(String schemaType) {
        this.schemaType = schemaType;
    }

    public String getSchemaType() {
        return this.schemaType;
    }

    /**
     * Returns null, not an exception, for null or unknown names; matching is case-sensitive, so
     * "Object" finds nothing.
     */
    public static SchemaType getSchemaType(String schemaType) {
        for (SchemaType schemaType1 : SchemaType.values()) {
            if (schemaType1.getSchemaType().equals(schemaType)) {
                return schemaType1;
            }
        }
        return null;
    }
}
