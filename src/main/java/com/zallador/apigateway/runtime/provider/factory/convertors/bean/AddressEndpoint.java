/*
 * Builds an address endpoint element from a list of policy parameters. The constructors call
 * processParameters, which flattens the parameters into a key/value map, sets the fields, and adds
 * Timeout and SSLConfig child beans. Serialization then reads that state. Attributes are optimize,
 * passSecurityHeaders and uri, plus method when it is set. Child elements are the inherited bean
 * list followed by an optional suspendDurationOnFailure element. The second constructor lets the
 * caller choose which map key holds the URI, and the first uses "endpointUri".
 */
package com.zallador.apigateway.runtime.provider.factory.convertors.bean;

import com.zallador.apigateway.api.model.policy.PolicyActionParameter;
import com.zallador.apigateway.runtime.provider.factory.convertors.GatewayADBList;
import com.zallador.pg.config.endpoints.address.AddressEndpointFactory;
import com.zallador.pg.policy.ConvertorHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;

import org.apache.axis2.databinding.utils.Constants;

/**
 * 
 * ADB for address endpoint
 *
 */
public class AddressEndpoint extends GatewayADBList{
	
	private static final long serialVersionUID = 1L;
	
	private static final String STR_ENDPOINT_URI = "endpointUri";

	/**
	 * These defaults stay when the map has no soapOptimize or passSecurityHeaders entry.
	 */
	String optimize = "none";
	String passSecurity = "false";
	String uri;
	String method;
	/**
	 * Null means no suspendDurationOnFailure element is appended.
	 */
	String suspendDurationOnFailure = null;
	
	
	public AddressEndpoint(List<PolicyActionParameter> childParameters){
		processParameters(childParameters, STR_ENDPOINT_URI);
	}

	public AddressEndpoint(List<PolicyActionParameter> childParameters, String endpointUriKey){
		processParameters(childParameters, endpointUriKey);
	}
	
	@Override
	public QName getQName() {
		return AddressEndpointFactory.Q_EL_ADDR;
	}

	@Override
	public Object[] getElementPropertyList() {
		Object[] elementPropertyList = super.getElementPropertyList();
		// The element is appended only when the inherited list is non-null, and it goes after all
		// beans, so it is the last child.
		if (elementPropertyList != null && suspendDurationOnFailure != null) {
			List<Object> asList = new ArrayList<>(elementPropertyList.length);
			for (Object object : elementPropertyList) {
				asList.add(object);
			}
			asList.add(new QName("http://ws.apache.org/ns/synapse", "suspendDurationOnFailure"));
			asList.add(suspendDurationOnFailure);
			elementPropertyList = asList.toArray();
		}

		return elementPropertyList;
	}
	
	@Override
	public Object[] getElementAttributePropertyList() {
		ArrayList<Object> attributePropertyList = new ArrayList<>();
		attributePropertyList.add(Constants.OM_ATTRIBUTE_KEY);
		attributePropertyList.add(createOMAttribute("optimize", optimize));
		attributePropertyList.add(Constants.OM_ATTRIBUTE_KEY);
		attributePropertyList.add(createOMAttribute("passSecurityHeaders", passSecurity));
		attributePropertyList.add(Constants.OM_ATTRIBUTE_KEY);
		// The uri attribute is written on every call, while method is written only when it was
		// present in the map.
		attributePropertyList.add(createOMAttribute("uri", uri));
		if(method != null) {
			attributePropertyList.add(Constants.OM_ATTRIBUTE_KEY);
			attributePropertyList.add(createOMAttribute("method", method));
		}
		return attributePropertyList.toArray();
	}
	
	private void processParameters(List<PolicyActionParameter> childParameters, String endpointUriKey) {
		Map<String, String> valuesMap = new HashMap<>();
		for (PolicyActionParameter paramerter : childParameters) {
			// swallow registry parameters
			if ("serviceRegistryParams".equals(paramerter.getTemplateKey())) {
				// ignore
			} else {
				ConvertorHelper.getParameterValues(paramerter, valuesMap);
			}
		}

		// extract specific parameters and construct
		// suspendDurationOnFailure
		suspendDurationOnFailure = valuesMap.get("suspendDurationOnFailure");
		// timeout, read
		if(valuesMap.get("readTimeout") != null){
			String readTimeoutValue = valuesMap.get("readTimeout");
			// The boolean marks the kind of timeout: false for read and true for connect. The read
			// bean is added first, so the child order is read timeout, connect timeout, then SSL
			// config.
			Timeout readtimeout = new Timeout(readTimeoutValue, false);
			addBean(readtimeout);
		}
		// timeout, connect
		if(valuesMap.get("connectTimeout") != null){
			String connectTimeoutValue = valuesMap.get("connectTimeout");
			Timeout connectTimeout = new Timeout(connectTimeoutValue, true);
			addBean(connectTimeout);
		}
		
		// SSL config
		String keyStoreAlias = null;
		String keyAlias = null;
		if(valuesMap.get("keyStoreAlias") != null){
			keyStoreAlias = valuesMap.get("keyStoreAlias");
			// keyAlias is read only when keyStoreAlias is present, so a keyAlias on its own is
			// ignored.
			keyAlias = valuesMap.get("keyAlias");
		}
		String trustStoreAlias = null;
		// The lookup key is spelled "truststoreAlias" with a lowercase s, unlike "keyStoreAlias".
		if(valuesMap.get("truststoreAlias") != null){
			trustStoreAlias = valuesMap.get("truststoreAlias");
		}
		// One SSLConfig is added when either alias is present, and the missing alias is passed as
		// null. For example, a truststore alias alone gives SSLConfig(null, null, alias).
		if(keyStoreAlias != null || trustStoreAlias != null){
			SSLConfig sslConfig = new SSLConfig(keyStoreAlias, keyAlias, trustStoreAlias);
			addBean(sslConfig);
		}
		// optimize
		if(valuesMap.get("soapOptimize") != null){
			optimize = valuesMap.get("soapOptimize");
		}
		// passSecurity
		if(valuesMap.get("passSecurityHeaders") != null){
			passSecurity = valuesMap.get("passSecurityHeaders");
		}
		// method
		if(valuesMap.get("method") != null) {
			method = valuesMap.get("method");
		}
		
		// uri
		uri = valuesMap.get(endpointUriKey);
	}
}
