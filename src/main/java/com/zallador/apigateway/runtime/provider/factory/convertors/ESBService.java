/*
 * Describes one ESB service as a synapse-namespace esb element with no child elements and two
 * attributes: service, holding the name, and isAlias, holding true or false as text.
 */
package com.zallador.apigateway.runtime.provider.factory.convertors;

import java.util.ArrayList;

import javax.xml.namespace.QName;

import org.apache.axis2.databinding.utils.Constants;

class ESBService extends GatewayADBBean {

	String serviceName;
	/**
	 * Starts false; ESBServiceList overwrites it for every service it builds.
	 */
	boolean isAlias = false;

	public ESBService(String name) {
		serviceName = name;
	}

	@Override
	public QName getQName() {
		return new QName("http://ws.apache.org/ns/synapse", "esb");
	}

	@Override
	public Object[] getElementPropertyList() {
		return null;
	}

	@Override
	public Object[] getElementAttributePropertyList() {
		ArrayList attributePropertyList =new ArrayList();
		// Attribute entries come in pairs, an OM_ATTRIBUTE_KEY marker followed by the attribute it
		// announces.
		attributePropertyList.add(Constants.OM_ATTRIBUTE_KEY);
		attributePropertyList.add(createOMAttribute("service", serviceName));
		attributePropertyList.add(Constants.OM_ATTRIBUTE_KEY);
		attributePropertyList.add(createOMAttribute("isAlias", Boolean.toString(isAlias)));
		return attributePropertyList.toArray();
	}

}
