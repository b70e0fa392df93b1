/*
 * Property for timestamps, typed "string" with format "date-time"; the constructor sets both.
 */
package com.zallador.apigateway.api.model.rest;

import java.util.List;

public class DateTimeProperty extends AbstractProperty {

    private static final long serialVersionUID = 1L;
    public static final String TYPE_DATETIME = "string";
    public static final String FORMAT_DATETIME = "date-time";

    protected List _enum;


    /**
     * Only matches when both parts match, so type "string" with format "date" is rejected here,
     * though DateProperty.isType accepts it.
     */
    public static boolean isType(String type, String format) {
        return (TYPE_DATETIME.equals(type) && FORMAT_DATETIME.equals(format));

    }

    public DateTimeProperty() {
        type = TYPE_DATETIME;
        format = FORMAT_DATETIME;
    }

    public List getEnum() {
        return _enum;
    }

    public void setEnum(List _enum) {
        this._enum = _enum;
    }


}
