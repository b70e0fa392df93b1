/*
 * Builds one element in the synapse namespace that carries a name attribute and a value attribute.
 * The constructor flattens the parameter's children into a map and reads both strings from it,
 * using keys chosen by the caller. NameValuePairs creates one of these for each parameter in its
 * list.
 */
package com.zallador.apigateway.runtime.provider.factory.convertors.bean;

import com.zallador.apigateway.api.model.policy.PolicyActionParameter;
import com.zallador.apigateway.runtime.provider.factory.convertors.GatewayADBBean;
import com.zallador.pg.policy.ConvertorHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.xml.namespace.QName;

import org.apache.axis2.databinding.utils.Constants;

public class NameValuePair extends GatewayADBBean {
	
	private static final long serialVersionUID = 1L;
	
	private String name;
	private String value;
	private String elementName;
	
	/**
	 * Values are read once here, so later changes to the parameter are not seen. The parameter
	 * must not be null, because getParameters is called on it at once.
	 */
	public NameValuePair(PolicyActionParameter parameter, String elementName, String nameAttributeName, String valueAttributeName)
	{
		Map<String, String> valuesMap = new HashMap<>();
		ConvertorHelper.getParameterValuesFromCollection(parameter.getParameters(),valuesMap);
		this.name = valuesMap.get(nameAttributeName);
		this.value = valuesMap.get(valueAttributeName);
		this.elementName=elementName;
	}
	
	@Override
	public QName getQName() {
		// Returns a new QName on each call; the instances are equal by value.
		return new QName("http://ws.apache.org/ns/synapse", this.elementName);
	}

	@Override
	public Object[] getElementPropertyList() {
		return null;
	}

	@Override
	public Object[] getElementAttributePropertyList() {
		ArrayList attributePropertyList = new ArrayList();

		// The output attribute names are always "name" and "value", whatever lookup keys were
		// given; a key missing from the map passes null as the value.
		attributePropertyList.add(Constants.OM_ATTRIBUTE_KEY);
		attributePropertyList.add(createOMAttribute("name", this.name));
		
		attributePropertyList.add(Constants.OM_ATTRIBUTE_KEY);
		attributePropertyList.add(createOMAttribute("value", this.value));
		return attributePropertyList.toArray();
	}

}
