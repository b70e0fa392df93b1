/*
 * Property for date values, typed "string" with format "date".
 */
package com.zallador.apigateway.api.model.rest;

import java.util.List;

public class DateProperty extends AbstractProperty {

    public static final String TYPE_DATE = "string";
    public static final String FORMAT_DATE = "date";


    private static final long serialVersionUID = 3479778383861625853L;

    protected List _enum;

    public DateProperty() {
        super();
        this.type = TYPE_DATE;
        this.format = FORMAT_DATE;
    }

    /**
     * Both parts must match: "string" with "date" gives true, while "string" with "date-time" or
     * with a null format gives false.
     */
    public static boolean isType(String type, String format) {
        return (TYPE_DATE.equals(type) && FORMAT_DATE.equals(format));

    }

    public List getEnum() {
        return _enum;
    }

    public void setEnum(List _enum) {
        this._enum = _enum;
    }
}
