package com.zallador.pg.rest2soap.mapper;

import java.util.List;
import java.util.Map;

import org.apache.axiom.om.OMAttribute;
import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.xpath.AXIOMXPath;

import com.zallador.apigateway.api.model.rest.maping.MappedParameters;
import com.zallador.apigateway.api.model.rest.maping.Namespaces;

/**
 * Copies the value of a REST request parameter into the SOAP request: the parameter is mapped to an
 * XPath of the request payload, whose elements (or attributes) get the value as text.
 */
public abstract class AbstractMapper {

    private final MappedParameters mapping;

    protected AbstractMapper(MappedParameters mapping) {
        this.mapping = mapping;
    }

    /**
     * @return the name of the REST parameter
     */
    public abstract String getParameterName();

    /**
     * @return the value of the parameter in the request, null when it is absent
     */
    public abstract String getValue(Map<String, String> pathParameters, Map<String, String> queryParameters);

    public String getXpath() {
        return mapping.getXpath() == null ? null : mapping.getXpath().getXpath();
    }

    /**
     * Sets the value of the parameter on the nodes the XPath selects in the payload.
     *
     * @return true when the value was set on at least one node
     */
    public boolean map(OMElement payload, Map<String, String> pathParameters, Map<String, String> queryParameters)
            throws Exception {
        String value = getValue(pathParameters, queryParameters);
        String xpath = getXpath();
        if (value == null || xpath == null || payload == null) {
            return false;
        }
        AXIOMXPath expression = new AXIOMXPath(xpath);
        List<Namespaces> namespaces = mapping.getXpath().getNamespaces();
        if (namespaces != null) {
            for (Namespaces ns : namespaces) {
                if (ns != null && ns.getPrefix() != null && ns.getUri() != null) {
                    expression.addNamespace(ns.getPrefix(), ns.getUri());
                }
            }
        }
        boolean mapped = false;
        for (Object node : expression.selectNodes(payload)) {
            if (node instanceof OMElement) {
                ((OMElement) node).setText(value);
                mapped = true;
            } else if (node instanceof OMAttribute) {
                ((OMAttribute) node).setAttributeValue(value);
                mapped = true;
            }
        }
        return mapped;
    }
}
