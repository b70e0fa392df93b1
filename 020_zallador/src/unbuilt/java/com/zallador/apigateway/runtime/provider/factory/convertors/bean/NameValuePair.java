package com.zallador.apigateway.runtime.provider.factory.convertors.bean;

import com.zallador.apigateway.api.model.policy.PolicyActionParameter;
import com.zallador.apigateway.runtime.provider.factory.convertors.GatewayADBBean;
import com.zallador.pg.policy.ConvertorHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.xml.namespace.QName;

import org.apache.axis2.databinding.utils.Constants;

/**
 * The Class NameValuePair.
 */
public class NameValuePair extends GatewayADBBean {

	/** The Constant serialVersionUID. */
	private static final long serialVersionUID = 1L;

	/** The name. */
	private String name;
	/** The value. */
	private String value;

	/** The element name. */
	private String elementName;

	/**
	 * Instantiates a new name value pair.
	 * 
	 * @param parameter
	 *            the parameter
	 * @param elementName
	 *            the element name
	 * @param nameAttributeName
	 *            the name attribute name
	 * @param valueAttributeName
	 *            the value attribute name
	 */
	public NameValuePair(PolicyActionParameter parameter, String elementName, String nameAttributeName, String valueAttributeName) {
		Map<String, String> valuesMap = new HashMap<String, String>();
		// Nested values are flattened into a map keyed by parameter ID. The caller chooses which
		// IDs fill name and value, so one class serves different pair shapes. An ID that is
		// missing leaves its field null.
		ConvertorHelper.getParameterValuesFromCollection(parameter.getParameters(), valuesMap);
		name = valuesMap.get(nameAttributeName);
		value = valuesMap.get(valueAttributeName);
		this.elementName = elementName;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.zallador.apigateway.runtime.provider.factory.convertors.GatewayADBBean#getQName()
	 */
	@Override
	public QName getQName() {
		// The element name also comes from the caller, and a new QName is built on every call.
		return new QName("http://ws.apache.org/ns/synapse", elementName);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.zallador.apigateway.runtime.provider.factory.convertors.GatewayADBBean#getElementPropertyList()
	 */
	@Override
	public Object[] getElementPropertyList() {

		// A pair has no child elements, so this returns null rather than an empty array.
		return null;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.zallador.apigateway.runtime.provider.factory.convertors.GatewayADBBean#getElementAttributePropertyList()
	 */
	@Override
	public Object[] getElementAttributePropertyList() {
		ArrayList attributePropertyList = new ArrayList();

		// Both attributes are always written, including null ones, with name first and then value.
		attributePropertyList.add(Constants.OM_ATTRIBUTE_KEY);
		attributePropertyList.add(this.createOMAttribute("name", name));

		attributePropertyList.add(Constants.OM_ATTRIBUTE_KEY);
		attributePropertyList.add(this.createOMAttribute("value", value));

		return attributePropertyList.toArray();
	}

}
