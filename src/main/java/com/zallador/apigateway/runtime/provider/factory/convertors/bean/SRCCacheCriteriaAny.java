/*
 * Emits a Synapse cache-criterias-any element that wraps exactly one cache-criterias-all element.
 */
package com.zallador.apigateway.runtime.provider.factory.convertors.bean;

import com.zallador.apigateway.runtime.provider.factory.convertors.GatewayADBBean;

import java.util.ArrayList;

import javax.xml.namespace.QName;

public class SRCCacheCriteriaAny extends GatewayADBBean {
	
	private static final long serialVersionUID = 1L;
	QName SRCCacheCriteriaAny_Q = new QName("http://ws.apache.org/ns/synapse", "cache-criterias-any");
	SRCCacheCriteriaAll cacheCriteriaAll;
	
	public SRCCacheCriteriaAny(SRCCacheCriteriaAll cacheCriteriaAll){
		this.cacheCriteriaAll = cacheCriteriaAll;
	}

	@Override
	public QName getQName() {
		return SRCCacheCriteriaAny_Q;
	}

	@Override
	public Object[] getElementPropertyList() {
		ArrayList<Object> propertyList = new ArrayList<Object>();
		// The wrapped element must be non-null because its QName is read here; it becomes the only
		// child.
		propertyList.add(cacheCriteriaAll.getQName());
		propertyList.add(cacheCriteriaAll);
		
		return propertyList.toArray();
	}

	@Override
	public Object[] getElementAttributePropertyList() {
		return null;
	}

}
