/*
 * Renders a "namespace" element in the synapse namespace with a prefix attribute and a uri
 * attribute and no children. PayloadExpression creates one of these for each namespace
 * declaration.
 */
package com.zallador.apigateway.runtime.provider.factory.convertors.bean;

import com.zallador.apigateway.runtime.provider.factory.convertors.GatewayADBBean;

import java.util.ArrayList;

import javax.xml.namespace.QName;

import org.apache.axis2.databinding.utils.Constants;

public class Namespace extends GatewayADBBean {
	
	String prefix;
	String uri;
	
	public Namespace(String prefix, String uri)
	{
		this.prefix = prefix;
		this.uri = uri;
	}
	
	@Override
	public QName getQName() {
		return new QName("http://ws.apache.org/ns/synapse", "namespace");
	}

	@Override
	public Object[] getElementPropertyList() {
		return null;
	}

	@Override
	public Object[] getElementAttributePropertyList() {
		// The attributes are written with prefix first, then uri. A null field is passed as is to
		// createOMAttribute.
		ArrayList attributePropertyList = new ArrayList();

		attributePropertyList.add(Constants.OM_ATTRIBUTE_KEY);
		attributePropertyList.add(createOMAttribute("prefix", this.prefix));
		
		attributePropertyList.add(Constants.OM_ATTRIBUTE_KEY);
		attributePropertyList.add(createOMAttribute("uri", this.uri));
		return attributePropertyList.toArray();
	}

}
