/*
 * Wraps a list of service names as an esbNames element holding one ESBService bean per name, in
 * list order, all sharing one alias flag.
 */
package com.zallador.apigateway.runtime.provider.factory.convertors;

import java.util.List;

import javax.xml.namespace.QName;

class ESBServiceList extends GatewayADBList {

	public ESBServiceList(List<String> esbServices) {
		// Names given this way are marked as not being aliases.
		this(esbServices, false);
	}

	public ESBServiceList(List<String> esbServices, boolean isAlias) {
		for (String esbService : esbServices) {
			ESBService esb = new ESBService(esbService);
			esb.isAlias = isAlias;
			addBean(esb);
		}
	}

	@Override
	public QName getQName() {
		return new QName("http://ws.apache.org/ns/synapse", "esbNames");
	}

	@Override
	public Object[] getElementAttributePropertyList() {
		return null;
	}

}
