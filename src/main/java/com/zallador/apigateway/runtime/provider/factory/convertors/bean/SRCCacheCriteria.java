/*
 * Builds a Synapse cache-criteria element whose children depend on the criteria type. With "xpath"
 * it adds an xpath child built from the parameters. With "httpHeader" or "queryParam" it adds a
 * header or query child named by the first matching parameter value. Each of those three cases
 * then adds a values whitelist. Any other type, or null, produces a null child list.
 */
package com.zallador.apigateway.runtime.provider.factory.convertors.bean;

import com.zallador.apigateway.api.model.policy.PolicyActionParameter;
import com.zallador.apigateway.runtime.provider.factory.convertors.GatewayADBBean;
import com.zallador.pg.policy.ConvertorHelper;

import java.util.ArrayList;
import java.util.List;

import javax.xml.namespace.QName;

public class SRCCacheCriteria extends GatewayADBBean {
	

	private static final long serialVersionUID = 1L;
	private List<PolicyActionParameter> parameters;
	private String cacheCriteria;
	QName SRCCacheCriteria_Q = new QName("http://ws.apache.org/ns/synapse", "cache-criteria");
	
	/**
	 * Parameter names shared with SRCXpathCriteria, which reads the namespace and expression
	 * entries under these IDs.
	 */
	public static final String SRC_XPATH_NAMESPACE = "namespace-src";
	public static final String SRC_XPATH_EXPRESSION = "xpath-exp";
	public static final String SRC_WHITELIST = "whiteList";
	
	public SRCCacheCriteria (List<PolicyActionParameter> parameters, String cacheCriteria){
		this.parameters = parameters;
		this.cacheCriteria = cacheCriteria;
	}
	
	/**
	 * Leaves both fields null, so getElementPropertyList returns null for an instance built this
	 * way.
	 */
	public SRCCacheCriteria(){}

	@Override
	public QName getQName() {
		return SRCCacheCriteria_Q;
	}

	@Override
	public Object[] getElementPropertyList() {
		
		ArrayList<Object> propertyList = new ArrayList<Object>();
		if((cacheCriteria != null) && ("xpath".equals(cacheCriteria))){
			
			SRCXpathCriteria xpathCriteria = new SRCXpathCriteria(parameters);
			propertyList.add(xpathCriteria.getQName());
			propertyList.add(xpathCriteria);
			
			List<String> whiteListValues = ConvertorHelper.getPolicyParameterValue(SRC_WHITELIST, parameters);
			SRCWhiteListNames whiteList = new SRCWhiteListNames(whiteListValues);
			propertyList.add(whiteList.getQName());
			propertyList.add(whiteList);
			
			return propertyList.toArray();
		}
		else if((cacheCriteria != null) && ("httpHeader".equals(cacheCriteria))){
			
			List<String> httpHeaderList = ConvertorHelper.getPolicyParameterValue("httpHeaderName", parameters);
			// get(0) requires at least one httpHeaderName value; any further values are ignored.
			SRCHttpHeader httpHeader = new SRCHttpHeader(httpHeaderList.get(0));
			propertyList.add(httpHeader.getQName());
			propertyList.add(httpHeader);
			
			List<String> whiteListValues = ConvertorHelper.getPolicyParameterValue(SRC_WHITELIST, parameters);
			SRCWhiteListNames whiteList = new SRCWhiteListNames(whiteListValues);
			propertyList.add(whiteList.getQName());
			propertyList.add(whiteList);
			
			return propertyList.toArray();
		}
		else if((cacheCriteria != null) && ("queryParam".equals(cacheCriteria))){
			List<String> queryParamList = ConvertorHelper.getPolicyParameterValue("queryParamName", parameters);
			// As with headers, at least one queryParamName value is required and only the first is
			// used.
			SRCQueryParam queryParam = new SRCQueryParam(queryParamList.get(0));
			propertyList.add(queryParam.getQName());
			propertyList.add(queryParam);
			
			List<String> whiteListValues = ConvertorHelper.getPolicyParameterValue(SRC_WHITELIST, parameters);
			SRCWhiteListNames whiteList = new SRCWhiteListNames(whiteListValues);
			propertyList.add(whiteList.getQName());
			propertyList.add(whiteList);
			
			return propertyList.toArray();
		}
		// Unrecognised types return null rather than an empty array.
		return null;
	}

	@Override
	public Object[] getElementAttributePropertyList() {
		return null;
	}

}
