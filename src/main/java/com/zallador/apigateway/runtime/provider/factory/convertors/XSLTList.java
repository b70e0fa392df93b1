/*
 * Collects one XSLT bean per given parameter, in list order, under an `xsltList` element and gives
 * each bean the same isAlias flag. The one-argument constructor passes false, and the element has
 * no attributes.
 */
package com.zallador.apigateway.runtime.provider.factory.convertors;

import com.zallador.apigateway.api.model.policy.PolicyActionParameter;

import java.util.List;

import javax.xml.namespace.QName;

class XSLTList extends GatewayADBList {
  XSLTList(List<PolicyActionParameter> allXSLTDocuments, boolean isAlias) {
    for (PolicyActionParameter doc : allXSLTDocuments) {
      XSLT xslt = new XSLT(doc);
      xslt.isAlias = isAlias;
      addBean(xslt);
    }
  }


  XSLTList(List<PolicyActionParameter> allXSLTDocuments) {
    this(allXSLTDocuments, false);
  }

  @Override
  public QName getQName() {
    return new QName("http://ws.apache.org/ns/synapse", "xsltList");
  }

  @Override
  public Object[] getElementAttributePropertyList() {
    return null;
  }
}
