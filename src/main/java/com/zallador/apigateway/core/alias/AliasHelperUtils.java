/*
 * Fills `${name}` placeholders in policy action parameters from an alias, and writes an endpoint
 * alias's settings into routing parameters. The entry points take a root parameter list and an
 * optional key for a nested routing parameter. When the key is given, the work happens inside that
 * parameter's children; otherwise it happens in the root list itself. replaceEndpointPropTemplates
 * acts only if the endpointUri parameter holds the alias's placeholder. It then substitutes the
 * URI and overwrites or appends the timeout, key store, trust store, SOAP optimization and
 * security-header parameters. Value changes build a new list and set it on the parameter.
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

/**
 * Provides alias helper functionalities
 *
 */
public class AliasHelperUtils {

	/**
	 * Placeholders are built as TEMP_ST + alias name + TEMP_END, so alias "backend" is written as
	 * `${backend}`.
	 */
	public static final String TEMP_ST = "${";
	public static final String TEMP_END = "}";

	/**
	 * Will find the alias template and replace with alias value if available,
	 * this will only replace temp with alias value i.e ${aliasname}
	 * 
	 * @param param
	 * @param aliasName
	 * @param value
	 */
	public static void replaceTemplate(PolicyActionParameter param, String aliasName, String value) {
		List<String> newList = new ArrayList<String>();
		List<String> oldList = param.getValues();
		String template = TEMP_ST + aliasName + TEMP_END;
		// String.replace substitutes every occurrence, so "${a}/x/${a}" with value "h" becomes
		// "h/x/h". Values without the placeholder are copied unchanged, which keeps the list's
		// size and order.
		oldList.forEach(val -> {
			if (val.contains(template)) {
				newList.add(val.replace(template, value));
			} else {
				newList.add(val);
			}
		});
		param.setValues(newList);
	}

	/**
	 * Resolves the list to work on, then substitutes the alias URI into its endpointUri parameter.
	 * A null root list, or a key whose parameter is missing or has no children, ends the call with
	 * nothing changed.
	 */
	public static void replaceEndpointUriTemplate(List<PolicyActionParameter> rootParams, String routeToParamKey,
			Alias alias) {

		if (rootParams == null)
			return;
		List<PolicyActionParameter> routingParams = null;
		if (routeToParamKey != null) {
			PolicyActionParameter routeToParam = ConvertorHelper.getPolicyParameterByID(routeToParamKey, rootParams);
			if (routeToParam == null || routeToParam.getParameters() == null) {
				return;
			} else {
				routingParams = routeToParam.getParameters();
			}
		} else {
			routingParams = rootParams;
		}
		// A missing endpointUri parameter comes back as null, and replaceTemplate(Alias, ...) then
		// returns without changes.
		PolicyActionParameter endpointURIParam = ConvertorHelper.getPolicyParameterByID("endpointUri", routingParams);
		replaceTemplate(alias, endpointURIParam);

	}

	/**
	 * Only simple and endpoint aliases supply a URI. For other alias types, or a null value or
	 * URI, the parameter is left untouched.
	 */
	public static void replaceTemplate(Alias alias, PolicyActionParameter endpointURIParam) {
		if (endpointURIParam == null)
			return;
		String endpointUri = null;
		// Only these two alias types set endpointUri; any other type leaves it null and the method
		// returns on the next check.
		if (AliasType.simple == alias.getType()) {
			endpointUri = ((SimpleAlias) alias).getValue();
		} else if (AliasType.endpoint == alias.getType()) {
			endpointUri = ((EndpointAlias) alias).getEndPointURI();
		}
		if (endpointUri == null)
			return;
		replaceTemplate(endpointURIParam, alias.getName(), endpointUri);
	}

	public static void replaceEndpointPropTemplates(List<PolicyActionParameter> rootParams, String routeToParamKey,
			EndpointAlias alias) {

		if (rootParams == null)
			return;
		List<PolicyActionParameter> routingParams = null;
		if (routeToParamKey != null) {
			PolicyActionParameter routeToParam = ConvertorHelper.getPolicyParameterByID(routeToParamKey, rootParams);
			if (routeToParam == null || routeToParam.getParameters() == null) {
				return;
			} else {
				routingParams = routeToParam.getParameters();
			}
		} else {
			routingParams = rootParams;
		}
		PolicyActionParameter endpointURIParam = ConvertorHelper.getPolicyParameterByID("endpointUri", routingParams);
		// This guard gates everything that follows. If the URI does not reference this alias, none
		// of the timeout or store parameters are written either.
		if (!isAliasExist(endpointURIParam, alias.getName()))
			return;
		// A null key is passed because routingParams is already the resolved list. Passing
		// routeToParamKey again would search for the routing parameter among its own children.
		replaceEndpointUriTemplate(routingParams, null, alias);
		replaceEndpointAliasProperties(alias, routingParams);
	}

	public static void replaceEndpointAliasProperties(EndpointAlias alias, List<PolicyActionParameter> routingParams) {
		// A zero timeout counts as unset and leaves any existing parameter alone. The remaining
		// properties are always written, with null becoming "" and the boolean becoming "true" or
		// "false".
		if (alias.getReadTimeout() != 0)
			replaceValue("readTimeout", alias.getReadTimeout(), routingParams);
		if (alias.getConnectionTimeout() != 0)
			replaceValue("connectTimeout", alias.getConnectionTimeout(), routingParams);

		replaceValue("keyStoreAlias", alias.getKeystoreAlias(), routingParams);
		replaceValue("keyAlias", alias.getKeyAlias(), routingParams);
		replaceValue("truststoreAlias", alias.getTruststoreAlias(), routingParams);
		replaceValue("soapOptimize", alias.getOptimizationTechnique(), routingParams);
		replaceValue("passSecurityHeaders", alias.isPassSecurityHeaders(), routingParams);

	}

	/**
	 * Find and/or create Param based on templateKey and findByValue, if value is
	 * not found it will create new param.
	 * 
	 * @param templateKey
	 * @param findByValue
	 * @param rootParams
	 * @return
	 */
	public static PolicyActionParameter findOrCreateParam(String templateKey, Object findByValue,
			List<PolicyActionParameter> rootParams) {
		// With a null findByValue, the first parameter with this ID wins. Otherwise a parameter
		// matches when one of its values equals findByValue.
		List<PolicyActionParameter> params = ConvertorHelper.getAllPolicyParametersByID(templateKey, rootParams);
		if (findByValue == null && params.isEmpty() == false) {
			return params.get(0);
		}
		for (PolicyActionParameter param : params) {
			if (param.getValues().contains(findByValue)) {
				return param;
			}
		}
		// parameter not found: creating new.
		PolicyActionParameter param = ConvertorHelper.createPolicyActionParameterFromTemplateKey(templateKey,
				Collections.singletonList(findByValue == null ? "" : findByValue.toString()));
		// When nothing matches, the new parameter carries findByValue's string form, or "" for
		// null. It is appended to the caller's list and returned.
		rootParams.add(param);
		return param;
	}

	public static void replaceValue(String templateKey, Object value, List<PolicyActionParameter> params) {
		// A missing parameter is created with a single value. An existing one has every value
		// overwritten through replaceValue(param, value).
		PolicyActionParameter param = ConvertorHelper.getPolicyParameterByID(templateKey, params);
		if (param == null) {
			List<String> values = Collections.singletonList(value == null ? "" : value.toString());
			params.add(ConvertorHelper.createPolicyActionParameterFromTemplateKey(templateKey, values));
		} else {
			replaceValue(param, value);
		}
	}

	/**
	 * This will replace all parameter values with given value
	 * 
	 * @param param
	 * @param value
	 */
	public static void replaceValue(PolicyActionParameter param, Object value) {
		List<String> newList = new ArrayList<String>();
		List<String> oldList = param.getValues();
		// A null or empty value list is left as is, so no value gets added. Otherwise the size is
		// kept: ["a","b"] with 30 becomes ["30","30"].
		if (CollectionUtils.neitherNullNorEmpty(oldList)) {
			for (int i = 0; i < oldList.size(); i++) {
				newList.add(value == null ? "" : value.toString());
			}
			param.setValues(newList);
		}
	}

	/**
	 * Replace oldValue with newValue
	 * 
	 * @param param
	 * @param oldValue
	 * @param newValue
	 */
	public static void replaceValue(PolicyActionParameter param, String oldValue, String newValue) {
		// Only whole values equal to oldValue are swapped; partial matches stay. A null parameter
		// is ignored.
		if (param != null) {
			List<String> currentValues = param.getValues();
			List<String> newValues = new ArrayList<String>();
			for (String currentValue : currentValues) {
				if (oldValue.equals(currentValue)) {
					newValues.add(newValue);
				} else {
					newValues.add(currentValue);
				}
			}
			param.setValues(newValues);
		}
	}

	/**
	 * This will check whether given param has the alias value.
	 * 
	 * @param param
	 * @param aliasName
	 * @return
	 */
	public static boolean isAliasExist(PolicyActionParameter param, String aliasName) {
		if (param == null)
			return false;
		List<String> values = param.getValues();
		if (CollectionUtils.neitherNullNorEmpty(values)) {
			String template = TEMP_ST + aliasName + TEMP_END;
			for (String value : values) {
				if (value.contains(template)) {
					return true;
				}
			}
		}
		return false;
	}

}
