package com.zallador.pg.rest2soap.contentTypes.json;

import java.io.Serializable;

/**
 * The namespace (and its prefix) an element of a JSON payload is given when it is turned into the XML
 * of a SOAP request.
 */
public class XMLNamespaces implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String prefix;

    private final String namespaceURI;

    public XMLNamespaces(String prefix, String namespaceURI) {
        this.prefix = prefix;
        this.namespaceURI = namespaceURI;
    }

    public String getPrefix() {
        return prefix;
    }

    public String getNamespaceURI() {
        return namespaceURI;
    }

    @Override
    public String toString() {
        return prefix + "=" + namespaceURI;
    }
}
