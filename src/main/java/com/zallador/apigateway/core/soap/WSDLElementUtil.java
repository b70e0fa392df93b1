/*
 * Replaces the documentation element of the javax.wsdl Definition given at construction with one
 * built from plain text. A new, empty DOM document creates a wsdl:documentation element in the
 * WSDL 1.1 namespace, and its text is set before the element is handed to the definition.
 */
package com.zallador.apigateway.core.soap;

import javax.wsdl.Definition;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Edits the elements of a WSDL definition.
 */
public class WSDLElementUtil {

    private static final String WSDL_NAMESPACE = "http://schemas.xmlsoap.org/wsdl/";

    private final Definition wsdl;

    public WSDLElementUtil(Definition wsdl) {
        this.wsdl = wsdl;
    }

    /**
     * Sets the documentation of the WSDL definition to the given text.
     */
    public void setWsdlDocumentElement(String documentation) {
        try {
            Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
            Element element = document.createElementNS(WSDL_NAMESPACE, "wsdl:documentation");
            // The text becomes a single text node, so any markup in it is kept as literal
            // characters and is not parsed.
            element.setTextContent(documentation);
            wsdl.setDocumentationElement(element);
        } catch (ParserConfigurationException e) {
            // A parser configuration failure is rethrown unchecked, so callers need not declare
            // it.
            throw new IllegalStateException(e);
        }
    }
}
