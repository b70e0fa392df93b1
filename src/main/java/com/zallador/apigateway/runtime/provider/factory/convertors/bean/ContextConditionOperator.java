/*
 * Groups transformation conditions under an element whose local name is the given logical
 * operator, with one ContextCondition child per parameter in list order. A null or empty list
 * gives an element with no children, and no attributes are written.
 */
package com.zallador.apigateway.runtime.provider.factory.convertors.bean;

import com.zallador.apigateway.api.model.policy.PolicyActionParameter;
import com.zallador.apigateway.runtime.provider.factory.convertors.GatewayADBBean;
import com.zallador.pg.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.List;

import javax.xml.namespace.QName;

/**
 * 
 * ADB for a logical operator grouping transformation conditions
 *
 */
public class ContextConditionOperator extends GatewayADBBean {

	private static final long serialVersionUID = 9070486339291200189L;

	public QName operator_Q;

	private List<PolicyActionParameter> conditionParams;

	public ContextConditionOperator(String operator, List<PolicyActionParameter> conditionParams) {
		// The operator string becomes the element's local name as given. ContextRule lowercases it
		// first, so "AND" becomes an `and` element.
		operator_Q = new QName("http://ws.apache.org/ns/synapse", operator);
		this.conditionParams = conditionParams;
	}

	@Override
	public QName getQName() {
		return operator_Q;
	}

	@Override
	public Object[] getElementPropertyList() {
		ArrayList<Object> propertyList = new ArrayList<>();
		if (CollectionUtils.eitherNullOrEmpty(conditionParams)) {
			return propertyList.toArray();
		}
		for (PolicyActionParameter conditionParam : conditionParams) {
			ContextCondition contextCondition = new ContextCondition(conditionParam);
			propertyList.add(ContextCondition.CONDITION_Q);
			propertyList.add(contextCondition);
		}
		return propertyList.toArray();
	}

	@Override
	public Object[] getElementAttributePropertyList() {
		return null;
	}

}
