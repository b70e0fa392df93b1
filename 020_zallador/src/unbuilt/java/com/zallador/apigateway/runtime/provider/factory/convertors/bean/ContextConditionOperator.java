/*
 * Wraps a list of condition parameters in a Synapse-namespace element named by a logical operator,
 * such as or or and. It holds one ContextCondition child per parameter, in list order, and defines
 * no attributes.
 */
package com.zallador.apigateway.runtime.provider.factory.convertors.bean;

import com.zallador.apigateway.api.model.policy.PolicyActionParameter;
import com.zallador.apigateway.runtime.provider.factory.convertors.GatewayADBBean;
import com.zallador.pg.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.List;

import javax.xml.namespace.QName;

/**
 * context condition operator(or,and) cls
 *
 */
public class ContextConditionOperator extends GatewayADBBean {

	/** The Constant serialVersionUID. */
	private static final long serialVersionUID = 9070486339291200189L;
	/** The operator QName. */
	public QName operator_Q = new QName("http://ws.apache.org/ns/synapse", "or");
	/**the condition cls*/
	private List<PolicyActionParameter> conditionParams;

	/**
	 * Instantiates a new context condition operator.
	 * @param operator  the operator
	 * @param conditionParams  the conditionParams
	 */
	public ContextConditionOperator(String operator,List<PolicyActionParameter> conditionParams) {
		// The operator string becomes the element's local name exactly as given, so the caller
		// decides its case. The or from the field initializer is always replaced here.
		operator_Q = new QName("http://ws.apache.org/ns/synapse", operator);
		this.conditionParams = conditionParams;
	}

	/* (non-Javadoc)
	 * @see com.zallador.apigateway.runtime.provider.factory.convertors.GatewayADBBean#getQName()
	 */
	public QName getQName() {

		return operator_Q;
	}

	/* (non-Javadoc)
	 * @see com.zallador.apigateway.runtime.provider.factory.convertors.GatewayADBBean#getElementPropertyList()
	 */
	public Object[] getElementPropertyList() {
		ArrayList<Object> propertyList = new ArrayList<Object>();
		// A null or empty list gives an empty array, so the operator element is written with no
		// conditions.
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

	/* (non-Javadoc)
	 * @see com.zallador.apigateway.runtime.provider.factory.convertors.GatewayADBBean#getElementAttributePropertyList()
	 */
	public Object[] getElementAttributePropertyList() {
		// Returns null rather than an empty array; the operator element has no attributes.
		return null;
	}

}
