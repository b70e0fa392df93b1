package com.zallador.apigateway.runtime.provider.factory.convertors.bean;

import com.zallador.apigateway.runtime.provider.factory.convertors.GatewayADBBean;

import java.util.ArrayList;

import javax.xml.namespace.QName;

import org.apache.axis2.databinding.utils.Constants;

/**
 * The Class ContextConditionProperty.
 * 
 */
public class ContextConditionProperty extends GatewayADBBean {

	/** The Constant serialVersionUID. */
	private static final long serialVersionUID = -1673886296556859716L;
	
	/** The Constant PROPERTY_Q. */
	public static final QName PROPERTY_Q = new QName("http://ws.apache.org/ns/synapse", "property");

	/** The value. */
	private String value;
	
	/** The name. */
	private String name;

	/**
	 * Instantiates a new context condition property.
	 * 
	 * @param name
	 *            the name
	 * @param value
	 *            the value
	 */
	public ContextConditionProperty(String name, String value) {
		this.name = name;
		this.value = value;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.zallador.apigateway.runtime.provider.factory.convertors.GatewayADBBean#getQName()
	 */
	@Override
	public QName getQName() {
		return PROPERTY_Q;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.zallador.apigateway.runtime.provider.factory.convertors.GatewayADBBean#getElementPropertyList()
	 */
	@Override
	public Object[] getElementPropertyList() {
		// There are no child elements; the property is described entirely by its two attributes.
		ArrayList<Object> propertyList = new ArrayList<Object>();

		return propertyList.toArray();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.zallador.apigateway.runtime.provider.factory.convertors.GatewayADBBean#getElementAttributePropertyList()
	 */
	@Override
	public Object[] getElementAttributePropertyList() {
		ArrayList<Object> attributePropertyList = new ArrayList<Object>();

		// Name
		attributePropertyList.add(Constants.OM_ATTRIBUTE_KEY);
		// Both attributes are always written, even when name or value is null. In the operator
		// forms, name holds the operator and value holds the operand.
		attributePropertyList.add(this.createOMAttribute("name", name));

		// Value
		attributePropertyList.add(Constants.OM_ATTRIBUTE_KEY);
		// The value attribute always follows name, in the same key-then-attribute pairing.
		attributePropertyList.add(this.createOMAttribute("value", value));

		return attributePropertyList.toArray();
	}
}
