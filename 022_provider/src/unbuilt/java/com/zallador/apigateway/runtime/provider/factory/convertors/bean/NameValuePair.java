/*
 * Represents a childless Synapse-namespaced element whose tag the caller chooses, with name and
 * value attributes read from a parameter's children. The constructor flattens the children into a
 * map and picks the two entries by the attribute names the caller passes, so one class serves any
 * element of this shape.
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

	public NameValuePair(PolicyActionParameter parameter, String elementName, String nameAttributeName,
			String valueAttributeName) {
		Map<String, String> valuesMap = new HashMap<String, String>();
		// A key that is absent from the map leaves name or value null.
		ConvertorHelper.getParameterValuesFromCollection(parameter.getParameters(), valuesMap);
		name = valuesMap.get(nameAttributeName);
		value = valuesMap.get(valueAttributeName);
		this.elementName = elementName;
	}

	@Override
	public QName getQName() {
		return new QName("http://ws.apache.org/ns/synapse", elementName);
	}

	@Override
	public Object[] getElementPropertyList() {
		// Null here means the element has no child elements.
		return null;
	}

	@Override
	public Object[] getElementAttributePropertyList() {
		ArrayList attributePropertyList = new ArrayList<>();
		attributePropertyList.add(Constants.OM_ATTRIBUTE_KEY);
		attributePropertyList.add(createOMAttribute("name", name));
		// The name attribute is always added, but value is written only when it was found.
		if (value != null) {
			attributePropertyList.add(Constants.OM_ATTRIBUTE_KEY);
			attributePropertyList.add(createOMAttribute("value", value));
		}
		return attributePropertyList.toArray();
	}
}
