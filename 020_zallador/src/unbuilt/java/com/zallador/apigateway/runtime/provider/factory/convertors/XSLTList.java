package com.zallador.apigateway.runtime.provider.factory.convertors;

import com.zallador.apigateway.api.model.policy.PolicyActionParameter;

import java.util.List;

import javax.xml.namespace.QName;

/**
 * This class defines a GatewayADBList which is used to store a list of XSLT elements with their
 * name and value attributes to attach the list to a synapse configuration.
 *
 */
class XSLTList extends GatewayADBList {

    /**
     * Builds one XSLT bean per parameter, in list order, and every bean gets the same isAlias
     * value.
     */
    XSLTList(List<PolicyActionParameter> allXSLTDocuments, boolean isAlias) {
        for (PolicyActionParameter doc : allXSLTDocuments) {
            XSLT xslt = new XSLT(doc);
            xslt.isAlias = isAlias;
            addBean(xslt);
        }
    }

    XSLTList(List<PolicyActionParameter> allXSLTDocuments) {
        // Entries default to non-alias.
        this(allXSLTDocuments, false);
    }

    @Override
    public QName getQName() {
        return new QName("http://ws.apache.org/ns/synapse", "xsltList");
    }

    @Override
    public Object[] getElementAttributePropertyList() {
        // The xsltList element has no attributes.
        return null;
    }

}
