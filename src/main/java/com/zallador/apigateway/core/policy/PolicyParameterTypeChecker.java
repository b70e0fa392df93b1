/*
 * Checks whether a string value fits a policy parameter's declared type, without converting it.
 * isSameType picks a check by type: numeric and boolean types are parsed, XPath values are
 * compiled, and ESB values are looked up as services through the server manager bean. String-like
 * types and any type not listed accept every non-null value.
 */
package com.zallador.apigateway.core.policy;

import com.zallador.apigateway.api.model.policy.template.PolicyActionParametersType;
import com.zallador.pg.config.endpoints.address.ServerManager;
import com.zallador.pg.init.BeanConfigUtil;

import org.apache.synapse.util.xpath.SynapseXPath;
import org.jaxen.JaxenException;

public class PolicyParameterTypeChecker {

	/**
	 * Check if the given target value is of the same type as the parameter type.
	 * 
	 * @return <b>True</b> if the target is of same type as the parameter, <b>False</b> otherwise.
	 */
	public static boolean isSameType(PolicyActionParametersType parameter, String target) {
		// A null type or value never matches, even for string types.
		if (parameter == null || target == null) {
			return false;
		}

		switch (parameter) {
		case STRING:
		case TEXT:
			return true;
		case SECURESTRING:
			return true;
		case DOUBLE:
			return isDouble(target);
		case LONG:
			return isLong(target);
		case INT:
			return isInteger(target);
		case BOOLEAN:
			return isBoolean(target);
		case XPATH:
			return isXPath(target);
		case ESB:
			return isESB(target);
		default:
			return true;
		}
	}

	/**
	 * Rejects decimals, surrounding whitespace and values outside int range, so "3000000000" fails
	 * here but passes isLong.
	 */
	private static boolean isInteger(String target) {
		try {
			Integer.parseInt(target);
			return true;
		} catch (NumberFormatException e) {
			return false;
		}
	}

	private static boolean isLong(String target) {
		try {
			Long.parseLong(target);
			return true;
		} catch (NumberFormatException e) {
			return false;
		}
	}

	/**
	 * Double.parseDouble trims whitespace and also accepts forms such as "NaN", "Infinity" and
	 * "1e3".
	 */
	private static boolean isDouble(String target) {
		try {
			Double.parseDouble(target);
			return true;
		} catch (NumberFormatException e) {
			return false;
		}
	}

	private static boolean isBoolean(String target) {
		// Only the two literal words count, in any case; "1" and "yes" fail.
		if (("true".equalsIgnoreCase(target)) || ("false".equalsIgnoreCase(target))) {
			return true;
		}
		return false;
	}

	public static boolean isXPath(String target) {
		try {
			// The value is valid when SynapseXPath can compile it; the compiled object is
			// discarded.
			new SynapseXPath(target);
			return true;
		} catch (JaxenException e) {
			return false;
		}
	}

	private static boolean isESB(String target) {
		// Any exception, including a failed bean lookup, is reported as not a service rather than
		// passed up.
		try {
			ServerManager serverMgr = (ServerManager) BeanConfigUtil.getInstance().getBean("serverManager");
			return serverMgr.doesServiceExists(target);
		} catch (Exception e) {
			return false;
		}
	}
}
