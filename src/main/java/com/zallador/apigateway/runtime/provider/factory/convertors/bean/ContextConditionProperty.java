/*
 * Models a Synapse-namespace "property" element whose name and value are carried as attributes
 * with no child content, supplying the GatewayADBBean base with the element's qualified name and
 * its element and attribute lists.
 */
package com.zallador.apigateway.runtime.provider.factory.convertors.bean;

import com.zallador.apigateway.runtime.provider.factory.convertors.GatewayADBBean;

import java.util.ArrayList;

import javax.xml.namespace.QName;

import org.apache.axis2.databinding.utils.Constants;

public class ContextConditionProperty extends GatewayADBBean {
	private static final long serialVersionUID = -1673886296556859716L;

	public final static QName PROPERTY_Q = new QName(
			"http://ws.apache.org/ns/synapse", "property");

	private String value;
	private String name;
	
	public ContextConditionProperty(String name, String value) {
		super();
		this.name = name;
		this.value = value;
	}

	@Override
	public QName getQName() {
		return PROPERTY_Q;
	}

	@Override
	public Object[] getElementPropertyList() {
		// Stays empty, so the element is written with no child elements.
		ArrayList<Object> propertyList = new ArrayList();

		return propertyList.toArray();
	}

	@Override
	public Object[] getElementAttributePropertyList() {
		ArrayList<Object> attributePropertyList = new ArrayList();
		// Each attribute is preceded by the Axis2 OM_ATTRIBUTE_KEY marker, so entries come in
		// marker/attribute pairs, with name ahead of value.
		attributePropertyList.add(Constants.OM_ATTRIBUTE_KEY);
		attributePropertyList.add(createOMAttribute("name", this.name));
		attributePropertyList.add(Constants.OM_ATTRIBUTE_KEY);
		attributePropertyList.add(createOMAttribute("value", this.value));
		return attributePropertyList.toArray();
	}
}
