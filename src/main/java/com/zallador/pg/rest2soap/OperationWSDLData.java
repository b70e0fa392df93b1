package com.zallador.pg.rest2soap;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;

import com.zallador.pg.rest2soap.contentTypes.json.XMLNamespaces;

/**
 * What the WSDL says about the request of a SOAP operation invoked as REST: its SOAP action, the
 * qualified name of the request element, the namespaces of its parts (by local name) and the
 * elements that carry binary (base64) content.
 */
public class OperationWSDLData implements Serializable {

    private static final long serialVersionUID = 1L;

    private String soapAction;

    private QName qualifiedOperationName;

    private Map<String, XMLNamespaces> requestParts = new HashMap<String, XMLNamespaces>();

    private List<QName> allBinaryElements = new ArrayList<QName>();

    public String getSoapAction() {
        return soapAction;
    }

    public void setSoapAction(String soapAction) {
        this.soapAction = soapAction;
    }

    public QName getQualifiedOperationName() {
        return qualifiedOperationName;
    }

    public void setQualifiedOperationName(QName qualifiedOperationName) {
        this.qualifiedOperationName = qualifiedOperationName;
    }

    public Map<String, XMLNamespaces> getRequestParts() {
        return requestParts;
    }

    public void setRequestParts(Map<String, XMLNamespaces> requestParts) {
        this.requestParts = requestParts == null ? new HashMap<String, XMLNamespaces>() : requestParts;
    }

    public List<QName> getAllBinaryElements() {
        return allBinaryElements;
    }

    public void setAllBinaryElements(List<QName> allBinaryElements) {
        this.allBinaryElements = allBinaryElements == null ? new ArrayList<QName>() : allBinaryElements;
    }

    public boolean isBinaryElement(QName element) {
        return allBinaryElements.contains(element);
    }
}
