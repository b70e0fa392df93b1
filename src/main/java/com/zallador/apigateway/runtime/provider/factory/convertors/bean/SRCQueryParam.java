/*
 * Emits an empty Synapse query element whose name attribute holds the query parameter to match. It
 * is built by SRCCacheCriteria from the first queryParamName value for the queryParam criterion.
 */
package com.zallador.apigateway.runtime.provider.factory.convertors.bean;

import com.zallador.apigateway.runtime.provider.factory.convertors.GatewayADBBean;

import java.util.ArrayList;

import javax.xml.namespace.QName;

import org.apache.axis2.databinding.utils.Constants;

public class SRCQueryParam extends GatewayADBBean {
	
	private static final long serialVersionUID = 1L;
	QName SRCQueryParam_Q = new QName("http://ws.apache.org/ns/synapse", "query");
	private String attrName = "name";
	private String queryParamName;
	
	SRCQueryParam(String queryParamName){
		this.queryParamName = queryParamName;
	}

	@Override
	public QName getQName() {
		return SRCQueryParam_Q;
	}

	@Override
	public Object[] getElementPropertyList() {
		// Null signals that the element has no children.
		return null;
	}

	@Override
	public Object[] getElementAttributePropertyList() {
		ArrayList<Object> attributePropertyList = new ArrayList<Object>();
		attributePropertyList.add(Constants.OM_ATTRIBUTE_KEY);
		attributePropertyList.add(createOMAttribute(attrName, queryParamName));
		return attributePropertyList.toArray();
	}

}
