/*
 * Integer-typed property whose type is fixed to "integer" at construction, with an optional format
 * and an example that is turned into a number where possible.
 */
package com.zallador.apigateway.api.model.rest;

public class BaseIntegerProperty extends AbstractNumericProperty {
    public static final String TYPE = "integer";


    private static final long serialVersionUID = 4164629173944270007L;

    public BaseIntegerProperty() {
        super();
        this.type = TYPE;
    }

    public BaseIntegerProperty(String format) {
        this.type = TYPE;
        this.format = format;
    }

    public static boolean isType(String type) {
        return TYPE.equals(type);
    }

    /**
     * A string example is parsed as a Long, so "42" becomes 42L; a string that fails to parse,
     * such as "4.2", is kept unchanged.
     */
    @Override
    public void setExample(java.lang.Object example) {
        if(example instanceof String) {
            try {
                this.example = Long.valueOf((String) example);
            } catch(NumberFormatException e ) {
                this.example = example;
            }
        } else {
            this.example = example;
        }

    }
}
