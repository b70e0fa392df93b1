package com.zallador.pg.ctxvar;

import javax.xml.namespace.QName;

/**
 * The predefined context variables. Their values are read from and written to the message itself
 * (the SOAP header blocks, the transport headers), not kept in the variable map.
 */
public enum MediatorContextVariableType {

    SOAP_HEADERS("SOAP_HEADERS", "idata"),
    PROTOCOL_HEADERS("PROTOCOL_HEADERS", "idata");

    /** Namespace of the predefined variables; their prefix is {@link #PREFIX}. */
    public static final String NAMESPACE = "http://zallador.com/pg/ctxvar/predefined";

    public static final String PREFIX = "pg";

    private final String localName;

    private final String schemaType;

    MediatorContextVariableType(String localName, String schemaType) {
        this.localName = localName;
        this.schemaType = schemaType;
    }

    public String getLocalName() {
        return localName;
    }

    public String getSchemaType() {
        return schemaType;
    }

    public QName toQName() {
        return new QName(NAMESPACE, localName, PREFIX);
    }

    /**
     * @return the predefined variable of that name (namespace and local part), or null
     */
    public static MediatorContextVariableType fromQName(QName name) {
        if (name == null) {
            return null;
        }
        for (MediatorContextVariableType type : values()) {
            if (type.toQName().equals(name)) {
                return type;
            }
        }
        return null;
    }
}
