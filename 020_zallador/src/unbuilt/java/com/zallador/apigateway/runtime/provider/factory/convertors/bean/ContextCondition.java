/*
 * Turns one context condition parameter into a condition element in the Synapse namespace whose
 * shape depends on its conditionVariable value. The constructor captures that variable once.
 * getElementPropertyList then maps it, case-insensitively, to zero, one or two
 * ContextConditionProperty children filled from the condition's child parameter values.
 * getElementAttributePropertyList writes a matching variable attribute, where predefined is
 * written as custom and IPv4 or IPv6 as ip, so the attribute agrees with the children produced.
 */
package com.zallador.apigateway.runtime.provider.factory.convertors.bean;

import com.zallador.apigateway.api.model.policy.PolicyActionParameter;
import com.zallador.apigateway.runtime.provider.factory.convertors.GatewayADBBean;
import com.zallador.pg.policy.ConvertorHelper;
import com.zallador.pg.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;

import org.apache.axis2.databinding.utils.Constants;

/**
 * context:condition.
 */
public class ContextCondition extends GatewayADBBean {

	/** The Constant serialVersionUID. */
	private static final long serialVersionUID = -1673886296556859716L;

	/** The Constant STR_IPV4. */
	private static final String STR_IPV4 = "ipv4";
	
	/** The Constant STR_IPV6. */
	private static final String STR_IPV6 = "ipv6";
	
	/** The Constant STR_PREDEFINED. */
	private static final String STR_PREDEFINED = "predefined";
	
	/** The Constant STR_ZERO. */
	private static final String STR_ZERO = "0";
	
	/** The condition QName. */
	public static final QName CONDITION_Q = new QName("http://ws.apache.org/ns/synapse", "condition");

	/** The condition param. */
	private PolicyActionParameter conditionParam;
	
	/** The variable. */
	private String variable = "";

	/**
	 * Instantiates a new context condition.
	 * 
	 * @param conditionParam
	 *            the condition param
	 */
	public ContextCondition(PolicyActionParameter conditionParam) {
		// A null parameter is accepted here and leaves variable empty. Only the first
		// conditionVariable value is kept, so any further values are ignored.
		this.conditionParam = conditionParam;
		if (conditionParam != null) {
			List<PolicyActionParameter> parameters = conditionParam.getParameters();
			List<String> values = ConvertorHelper.getPolicyParameterValue("conditionVariable", parameters);
			if (values != null && !values.isEmpty()) {
				variable = values.get(0);
			}
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.zallador.apigateway.runtime.provider.factory.convertors.GatewayADBBean#getQName()
	 */
	@Override
	public QName getQName() {
		return CONDITION_Q;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.zallador.apigateway.runtime.provider.factory.convertors.GatewayADBBean#getElementPropertyList()
	 */
	@Override
	public Object[] getElementPropertyList() {

		ArrayList<Object> propertyList = new ArrayList<Object>();

		Map<String, String> map = new HashMap<String, String>();

		// The condition's child parameter values are collected into the map and read below by key.
		// A key absent from the map gives null, which is passed on as a property name or value.
		// conditionParam must be non-null here, unlike in the constructor.
		ConvertorHelper.getParameterValuesFromCollection(conditionParam.getParameters(), map);

		// The variable can match at most one literal, so branch order does not change the result.
		// An unmatched or empty variable falls through every branch and returns an empty array.
		if ("consumer".equalsIgnoreCase(variable)) {
			ContextConditionProperty property = new ContextConditionProperty("name", map.get("conditionValue"));
			propertyList.add(ContextConditionProperty.PROPERTY_Q);
			propertyList.add(property);

		} else if (STR_PREDEFINED.equalsIgnoreCase(variable)) {
			// For a predefined variable the data type becomes the variable property. A second
			// property then uses the operator as its name and the compared value as its value.
			ContextConditionProperty property = new ContextConditionProperty("variable", map.get("conditionDataType"));
			propertyList.add(ContextConditionProperty.PROPERTY_Q);
			propertyList.add(property);

			// operator and value
			ContextConditionProperty property1 = new ContextConditionProperty(map.get("conditionOperator"), map.get("conditionValue"));
			propertyList.add(ContextConditionProperty.PROPERTY_Q);
			propertyList.add(property1);

		} else if (STR_IPV4.equalsIgnoreCase(variable) || STR_IPV6.equalsIgnoreCase(variable)) {
			// from
			ContextConditionProperty property = new ContextConditionProperty("from", map.get("fromIp"));
			propertyList.add(ContextConditionProperty.PROPERTY_Q);
			propertyList.add(property);

			// to
			ContextConditionProperty property1 = new ContextConditionProperty("to", map.get("toIp"));
			propertyList.add(ContextConditionProperty.PROPERTY_Q);
			propertyList.add(property1);

		} else if ("date".equalsIgnoreCase(variable)) {

			// operator and value
			ContextConditionProperty property = new ContextConditionProperty(map.get("conditionOperator"), map.get("conditionValue"));
			propertyList.add(ContextConditionProperty.PROPERTY_Q);
			propertyList.add(property);

		} else if ("time".equalsIgnoreCase(variable)) {

			// hour
			String hour = map.get("hour");
			// Missing or empty parts default to 0 without padding. For example, hour 9 with no
			// minute gives 9:0, and the operator names the single property.
			if (CollectionUtils.eitherNullOrEmpty(hour)) {
				hour = STR_ZERO;
			}
			// minute
			String minute = map.get("minute");
			if (CollectionUtils.eitherNullOrEmpty(minute)) {
				minute = STR_ZERO;
			}
			ContextConditionProperty property = new ContextConditionProperty(map.get("conditionOperator"), hour + ":" + minute);
			propertyList.add(ContextConditionProperty.PROPERTY_Q);
			propertyList.add(property);

		} else if ("custom".equalsIgnoreCase(variable)) {
			// Same layout as predefined, but the variable property holds the conditionKey value
			// instead of a data type.
			ContextConditionProperty property = new ContextConditionProperty("variable", map.get("conditionKey"));
			propertyList.add(ContextConditionProperty.PROPERTY_Q);
			propertyList.add(property);

			// operator and value
			ContextConditionProperty property1 = new ContextConditionProperty(map.get("conditionOperator"), map.get("conditionValue"));
			propertyList.add(ContextConditionProperty.PROPERTY_Q);
			propertyList.add(property1);
		}
		return propertyList.toArray();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.zallador.apigateway.runtime.provider.factory.convertors.GatewayADBBean#getElementAttributePropertyList()
	 */
	@Override
	public Object[] getElementAttributePropertyList() {
		ArrayList<Object> attributePropertyList = new ArrayList<Object>();

		// With a null parameter no attribute is written. Otherwise exactly one variable attribute
		// follows the marker.
		if (conditionParam != null) {
			attributePropertyList.add(Constants.OM_ATTRIBUTE_KEY);
			if (STR_PREDEFINED.equalsIgnoreCase(variable)) {
				attributePropertyList.add(this.createOMAttribute("variable", "custom"));
			} else if (STR_IPV4.equalsIgnoreCase(variable) || STR_IPV6.equalsIgnoreCase(variable)) {
				attributePropertyList.add(this.createOMAttribute("variable", "ip"));
			} else {
				// Other kinds pass through lowercased. For example, Consumer becomes consumer, and
				// an empty variable gives an empty attribute value.
				attributePropertyList.add(this.createOMAttribute("variable", variable.toLowerCase()));
			}
		}
		return attributePropertyList.toArray();
	}
}
