/*
 * Emits an empty Synapse header element whose name attribute holds the HTTP header to match. The
 * package-private constructor means it is created inside this package, as SRCCacheCriteria does
 * for the httpHeader criterion.
 */
package com.zallador.apigateway.runtime.provider.factory.convertors.bean;

import com.zallador.apigateway.runtime.provider.factory.convertors.GatewayADBBean;

import java.util.ArrayList;

import javax.xml.namespace.QName;

import org.apache.axis2.databinding.utils.Constants;

public class SRCHttpHeader extends GatewayADBBean {
	
	private static final long serialVersionUID = 1L;
	QName SRCHttpHeader_Q = new QName("http://ws.apache.org/ns/synapse", "header");
	private String attrName = "name";
	private String headerName;
	
	SRCHttpHeader(String headerName){
		this.headerName = headerName;
	}

	@Override
	public QName getQName() {
		return SRCHttpHeader_Q;
	}

	@Override
	public Object[] getElementPropertyList() {
		// Null here signals that the element has no children.
		return null;
	}

	@Override
	public Object[] getElementAttributePropertyList() {
		ArrayList<Object> attributePropertyList = new ArrayList<Object>();
		attributePropertyList.add(Constants.OM_ATTRIBUTE_KEY);
		attributePropertyList.add(createOMAttribute(attrName, headerName));
		return attributePropertyList.toArray();
	}

}
