package com.zallador.pg.config;

/**
 * The content types whose message builder and formatter a custom content type can reuse.
 */
public enum NativeContentTypesEnum {

    APPLICATION_JSON("application/json"),
    APPLICATION_XML("application/xml"),
    TEXT_XML("text/xml"),
    APPLICATION_SOAP_XML("application/soap+xml");

    private final String value;

    NativeContentTypesEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * @return the native content type named (case and surrounding blanks ignored), or null
     */
    public static NativeContentTypesEnum fromValue(String value) {
        if (value == null) {
            return null;
        }
        String wanted = value.trim();
        for (NativeContentTypesEnum type : values()) {
            if (type.value.equalsIgnoreCase(wanted)) {
                return type;
            }
        }
        return null;
    }
}
