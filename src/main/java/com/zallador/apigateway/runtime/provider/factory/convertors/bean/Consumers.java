/*
 * Writes a consumers element with one name child per application ID, in list order, each holding
 * the ID as text. A null list gives an empty element, duplicates are written as given, and no
 * attributes are produced.
 */
package com.zallador.apigateway.runtime.provider.factory.convertors.bean;

import com.zallador.apigateway.runtime.provider.factory.convertors.GatewayADBList;

import java.util.ArrayList;
import java.util.List;

import javax.xml.namespace.QName;

/**
 * 
 * ADB for consumers
 *
 */
public class Consumers extends GatewayADBList {

	private static final long serialVersionUID = -1673886296556859716L;
	public static final QName CONSUMERS_Q = new QName("http://ws.apache.org/ns/synapse", "consumers");

	private List<String> applicationIds;

	public Consumers(List<String> applicationIds) {
		this.applicationIds = applicationIds;
	}

	@Override
	public QName getQName() {
		return CONSUMERS_Q;
	}

	@Override
	public Object[] getElementPropertyList() {
		ArrayList<Object> propertyList = new ArrayList<>();

		if (applicationIds != null) {
			for (String applicationId : applicationIds) {
				// Name and value alternate in the list, as the ADB reader expects.
				propertyList.add(new QName("http://ws.apache.org/ns/synapse", "name"));
				propertyList.add(applicationId);
			}
		}
		return propertyList.toArray();
	}

	@Override
	public Object[] getElementAttributePropertyList() {
		return null;
	}

}
