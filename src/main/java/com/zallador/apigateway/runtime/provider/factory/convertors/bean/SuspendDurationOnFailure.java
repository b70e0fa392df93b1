/*
 * Emits an empty Synapse suspendDurationOnFailure element whose value attribute is the duration
 * string exactly as given, with no parsing or validation.
 */
package com.zallador.apigateway.runtime.provider.factory.convertors.bean;

import com.zallador.apigateway.runtime.provider.factory.convertors.GatewayADBBean;

import java.util.ArrayList;

import javax.xml.namespace.QName;

import org.apache.axis2.databinding.utils.Constants;

public class SuspendDurationOnFailure extends GatewayADBBean {
	private static final long serialVersionUID = -5325446296799915539L;
private String duration;
  
  public SuspendDurationOnFailure(String duration) {
    this.duration = duration;
  }
  
  /**
   * A new QName is built on every call, always in the Synapse namespace.
   */
  public QName getQName() {
    return new QName("http://ws.apache.org/ns/synapse", "suspendDurationOnFailure");
  }
  
  public Object[] getElementPropertyList() {
    // No children: an empty array is returned rather than null, unlike the SRC header and query
    // beans.
    ArrayList<Object> propertyList = new ArrayList();
    return propertyList.toArray();
  }
  
  public Object[] getElementAttributePropertyList() {
    ArrayList attributePropertyList = new ArrayList();
    attributePropertyList.add(Constants.OM_ATTRIBUTE_KEY);
    // The duration is passed through unchanged, so its format and units are left to whatever reads
    // the generated element.
    attributePropertyList.add(createOMAttribute("value", this.duration));
    return attributePropertyList.toArray();
  }
}
