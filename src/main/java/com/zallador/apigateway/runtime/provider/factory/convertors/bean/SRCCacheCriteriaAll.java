/*
 * Emits a Synapse cache-criterias-all element that contains each given SRCCacheCriteria in list
 * order.
 */
package com.zallador.apigateway.runtime.provider.factory.convertors.bean;

import com.zallador.apigateway.runtime.provider.factory.convertors.GatewayADBBean;

import java.util.ArrayList;
import java.util.List;

import javax.xml.namespace.QName;

public class SRCCacheCriteriaAll extends GatewayADBBean {
	
	private static final long serialVersionUID = 1L;
	QName SRCCacheCriteriaAll_Q = new QName("http://ws.apache.org/ns/synapse", "cache-criterias-all");
	/**
	 * The constructor always replaces this default list, so the list passed in must be non-null
	 * for iteration to work.
	 */
	List<SRCCacheCriteria> cacheCriteriaList = new ArrayList<SRCCacheCriteria>();
	
	public SRCCacheCriteriaAll(List<SRCCacheCriteria> cacheCriteria){
		cacheCriteriaList = cacheCriteria;
	}

	@Override
	public QName getQName() {
		return SRCCacheCriteriaAll_Q;
	}

	@Override
	public Object[] getElementPropertyList() {
		
		ArrayList<Object> propertyList = new ArrayList<Object>();
		
		// Each criterion contributes its QName followed by itself; an empty list yields an element
		// with no children.
		for(SRCCacheCriteria cacheCriteria : cacheCriteriaList){
			propertyList.add(cacheCriteria.getQName());
			propertyList.add(cacheCriteria);
		}
		
		return propertyList.toArray();
		
	}

	@Override
	public Object[] getElementAttributePropertyList() {
		return null;
	}

}
