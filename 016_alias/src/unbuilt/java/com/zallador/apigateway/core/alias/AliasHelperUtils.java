/*
 * Rewrites policy action parameter values in place, either by substituting "${name}" alias
 * placeholders with an alias's value or by overwriting the values stored under a given template
 * key. replaceEndpointPropTemplates is the broad entry point: it resolves the list of routing
 * parameters, checks that its "endpointUri" parameter refers to the alias, then calls
 * replaceEndpointUriTemplate and replaceValue for the timeout, keystore, SOAP and header settings.
 * Parameters that are missing are appended to the list passed in, so callers must pass mutable
 * lists. Values are never edited inside the old list; a new list is built and stored with
 * setValues.
 */
package com.zallador.apigateway.core.alias;

import com.zallador.apigateway.api.model.alias.Alias;
import com.zallador.apigateway.api.model.alias.AliasType;
import com.zallador.apigateway.api.model.alias.EndpointAlias;
import com.zallador.apigateway.api.model.alias.SimpleAlias;
import com.zallador.apigateway.api.model.policy.PolicyActionParameter;
import com.zallador.pg.policy.ConvertorHelper;
import com.zallador.pg.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AliasHelperUtils {

	/**
	 * Placeholder syntax: an alias named "host" appears inside a value as "${host}".
	 */
	public static final String TEMP_ST = "${";
	public static final String TEMP_END = "}";
			
	public static void replaceTemplate(PolicyActionParameter param, String aliasName, String value) {
		
		List<String> newList = new ArrayList<>();
		List<String> oldList = param.getValues();
		String template = TEMP_ST + aliasName + TEMP_END;
		
		oldList.forEach( val-> {
			if(val.contains(template)) newList.add(val.replace(template, value));
			else newList.add(val);
		});

		param.setValues(newList);
	}
	
	public static void replaceEndpointUriTemplate(List<PolicyActionParameter> rootParams, String routeToParamKey, Alias alias) {

		if(rootParams == null)return ;
		List<PolicyActionParameter> routingParams = null;
		
		// With a key, the endpoint settings are the child parameters of the parameter with that
		// id; without one they sit directly in rootParams. A missing parameter or missing children
		// ends the call without changes.
		if(routeToParamKey != null) {
			PolicyActionParameter routeToParam = ConvertorHelper.getPolicyParameterByID(routeToParamKey, rootParams);
			
			if(routeToParam == null || routeToParam.getParameters() == null)return;
			routingParams = routeToParam.getParameters();
			
		} else routingParams = rootParams;
		
		PolicyActionParameter endpointURIParam = ConvertorHelper.getPolicyParameterByID("endpointUri", routingParams);
		if(endpointURIParam == null) return;
		
		String endpointUri = null;
		
		// A simple alias supplies its value and an endpoint alias its endpoint URI; any other
		// alias type leaves endpointUri null, and the method then returns with nothing replaced.
		if(AliasType.simple == alias.getType()) endpointUri = ((SimpleAlias)alias).getValue();
		else if (AliasType.endpoint == alias.getType()) endpointUri = ((EndpointAlias)alias).getEndPointURI();
		
		if(endpointUri == null) return;
		
		replaceTemplate(endpointURIParam, alias.getName(), endpointUri);
		
	}


	public static void replaceEndpointPropTemplates(List<PolicyActionParameter> rootParams, String routeToParamKey, EndpointAlias alias) {

		if(rootParams == null)return ;
		List<PolicyActionParameter> routingParams = null;
		if(routeToParamKey != null) {
			PolicyActionParameter routeToParam = ConvertorHelper.getPolicyParameterByID(routeToParamKey, rootParams);
			
			if(routeToParam == null || routeToParam.getParameters() == null)return;
			routingParams = routeToParam.getParameters();
			
		} else routingParams = rootParams;
		
		PolicyActionParameter endpointURIParam = ConvertorHelper.getPolicyParameterByID("endpointUri", routingParams);
		// The properties are only overwritten when endpointUri actually contains "${aliasName}",
		// so routing blocks that point at other endpoints keep their own settings.
		if(!isAliasExist(endpointURIParam, alias.getName())) return;
		
		// A null key is passed because routingParams is already the resolved list.
		replaceEndpointUriTemplate(routingParams, null, alias);

		replaceValue("readTimeout", alias.getReadTimeout(), routingParams);
		replaceValue("connectTimeout", alias.getConnectionTimeout(), routingParams);
		replaceValue("keyStoreAlias", alias.getKeystoreAlias(), routingParams);
		replaceValue("keyAlias", alias.getKeyAlias(), routingParams);
		replaceValue("soapOptimize", alias.getOptimizationTechnique(), routingParams);
		// The boolean becomes "true" or "false" through toString in replaceValue.
		replaceValue("passSecurityHeaders", alias.isPassSecurityHeaders(), routingParams);		
	}
	
	/**
	 * With a null findByValue the first parameter with the key wins; otherwise it is the first
	 * whose values contain findByValue. If none matches, a new parameter holding one value (the
	 * empty string for null) is appended to rootParams and returned.
	 */
	public static PolicyActionParameter findOrCreateParam(String templateKey, Object findByValue, List<PolicyActionParameter> rootParams) {
		
		List<PolicyActionParameter> params = ConvertorHelper.getAllPolicyParametersByID(templateKey, rootParams);
		
		if(findByValue == null && !params.isEmpty()) return params.get(0);
		
		for(PolicyActionParameter param: params){
			if(param.getValues().contains(findByValue)) return param;
		}
		
		List<String> singletonList = Collections.singletonList(findByValue == null ? "" : findByValue.toString());
		PolicyActionParameter param = ConvertorHelper.createPolicyActionParameterFromTemplateKey(templateKey,singletonList);
		rootParams.add(param);
		return param;
		
	}
	
	/**
	 * A key with no parameter yet gets a new one appended to params, holding the value as a string
	 * or "" for null; an existing parameter is overwritten instead.
	 */
	public static void replaceValue(String templateKey, Object value, List<PolicyActionParameter> params) {
		
		PolicyActionParameter param = ConvertorHelper.getPolicyParameterByID(templateKey, params);
		
		if(param == null) {
			List<String> singletonList = Collections.singletonList(value == null ? "" : value.toString());
			params.add(ConvertorHelper.createPolicyActionParameterFromTemplateKey(templateKey,singletonList));
		} else {
			replaceValue(param, value);
		}

	}
	

	/**
	 * Each existing value is replaced by the same string and the count is kept; e.g. ["10","20"]
	 * with 30 becomes ["30","30"]. A null or empty value list is left as it is, so the parameter
	 * still holds no value.
	 */
	public static void replaceValue(PolicyActionParameter param, Object value) {
		
		List<String> newList = new ArrayList<>();
		List<String> oldList = param.getValues();
		if(CollectionUtils.neitherNullNorEmpty(oldList)) {
			for (int i = 0; i < oldList.size(); i++) {
				newList.add(value == null ? "" : value.toString());
			}
			param.setValues(newList);
		}		
	}

	/**
	 * Only values equal to oldValue as whole strings are swapped; a null param is ignored.
	 */
	public static void replaceValue(PolicyActionParameter param, String oldValue, String newValue) {
		
		if(param != null) {
			List<String> currentValues = param.getValues();
			List<String> newValues = new ArrayList<String>();
			
			for (String currentValue : currentValues) {
				if(oldValue.equals(currentValue)) {
					newValues.add(newValue);
				} else {
					newValues.add(currentValue);
				}
			}
			
			param.setValues(newValues);
			
		}
		
	}
	
	/**
	 * True as soon as any value contains "${aliasName}"; a null param or a null or empty value
	 * list gives false.
	 */
	public static boolean isAliasExist(PolicyActionParameter param, String aliasName) {
		
		if(param == null) return false;
		
		List<String> values = param.getValues();
		if(CollectionUtils.neitherNullNorEmpty(values)) {
			String template = TEMP_ST + aliasName + TEMP_END;
			for(String value: values) {
				if(value.contains(template)) return true;
			}
		}
		
		return false;
	}

}
