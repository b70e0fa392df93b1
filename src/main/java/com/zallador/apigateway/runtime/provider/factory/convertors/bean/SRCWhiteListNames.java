/*
 * Emits a Synapse values element with one value child for each string, in list order. Each child
 * is paired with the raw string rather than a bean, so ["a","b"] becomes the property list [value,
 * "a", value, "b"].
 */
package com.zallador.apigateway.runtime.provider.factory.convertors.bean;

import com.zallador.apigateway.runtime.provider.factory.convertors.GatewayADBBean;

import java.util.ArrayList;
import java.util.List;

import javax.xml.namespace.QName;

public class SRCWhiteListNames extends GatewayADBBean {
	
	private static final long serialVersionUID = 34534325345645L;
	private static final String SRC_VALUES = "values";
	private QName SRC_VALUE = new QName("http://ws.apache.org/ns/synapse", "value");
	List<String> valuesParam;
	
	QName valuesQname = new QName("http://ws.apache.org/ns/synapse", SRC_VALUES);
	
	
	public SRCWhiteListNames(List<String> valuesParam){
		this.valuesParam=valuesParam;}

	@Override
	public QName getQName() {
		return valuesQname;
	}

	@Override
	public Object[] getElementPropertyList() {
		
		ArrayList<Object> propertyList = new ArrayList<Object>();
		// The list must be non-null; an empty list yields a values element with no children.
		for(String whitelistValue : valuesParam){
			propertyList.add(SRC_VALUE);
			propertyList.add(whitelistValue);
		}
		
		return propertyList.toArray();
	}

	@Override
	public Object[] getElementAttributePropertyList() {
		return null;
	}

}
