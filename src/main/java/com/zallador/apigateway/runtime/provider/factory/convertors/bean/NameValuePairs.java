/*
 * Builds a container element named by the caller that holds one NameValuePair child for each
 * parameter. The pair element name and the two lookup keys pass unchanged to every child.
 */
package com.zallador.apigateway.runtime.provider.factory.convertors.bean;

import com.zallador.apigateway.api.model.policy.PolicyActionParameter;
import com.zallador.apigateway.runtime.provider.factory.convertors.GatewayADBBean;

import java.util.ArrayList;
import java.util.List;

import javax.xml.namespace.QName;

public class NameValuePairs extends GatewayADBBean {
	
	private List<PolicyActionParameter> parameters;
	private String elementName;
	private String pairElementName;
	private String nameAttributeName;
	private String valueAttributeName;
	
	public NameValuePairs(List<PolicyActionParameter> parameters, String elementName, String pairElementName, String keyAttributeName, String valueAttributeName)
	{
		this.parameters = parameters;
		this.elementName=elementName;
		this.pairElementName=pairElementName;
		// The keyAttributeName argument is stored as nameAttributeName, which NameValuePair uses
		// to look up the name attribute's value.
		this.nameAttributeName = keyAttributeName;
		this.valueAttributeName = valueAttributeName;
	}
	
	@Override
	public QName getQName() {
		return new QName("http://ws.apache.org/ns/synapse", this.elementName);
	}

	@Override
	public Object[] getElementPropertyList() {
		ArrayList<Object> propertyList = new ArrayList<Object>();
		
		// The parameters list must not be null, because the loop dereferences it. An empty list
		// yields an empty container element.
		for(PolicyActionParameter parameter : parameters)
		{
			NameValuePair pair = new NameValuePair(parameter,this.pairElementName,this.nameAttributeName,this.valueAttributeName);
			propertyList.add(pair.getQName());
			propertyList.add(pair);
		}
		return propertyList.toArray();
	}

	@Override
	public Object[] getElementAttributePropertyList() {
		return null;
	}

}
