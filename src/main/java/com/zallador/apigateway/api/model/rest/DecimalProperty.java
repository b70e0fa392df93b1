/*
 * Number property of type "number" with an optional format; it differs from its base only in how
 * examples are stored.
 */
package com.zallador.apigateway.api.model.rest;

public class DecimalProperty extends AbstractNumericProperty {
    public static final String TYPE = "number";
    private static final long serialVersionUID = 1L;

    public DecimalProperty() {
        this.type = TYPE;
    }

    public DecimalProperty(String format) {
        this.type = TYPE;
        this.format = format;
    }

    public static boolean isType(String type) {
        return TYPE.equals(type);
    }

    /**
     * A numeric string becomes a Double; any other string is kept as it is.
     */
    @Override
    public void setExample(Object example) {
        // For example, "12.5" is stored as the Double 12.5 and "abc" stays the string "abc".
        // Non-string values such as an Integer 3 are kept unchanged.
        if (example instanceof String) {
            try {
                this.example = Double.valueOf((String) example);
            } catch (NumberFormatException e) {
                this.example = example;
            }
        } else {
            this.example = example;
        }
    }
}
