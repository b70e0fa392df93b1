/*
 * Turns one context rule parameter into a Synapse-namespace rule element. The element holds a
 * single operator group of context conditions followed by a send to the routed endpoint.
 * getElementPropertyList gathers every contextCondition parameter under one
 * ContextConditionOperator, then builds Send, Endpoint and AddressEndpoint from the routeTo
 * parameter's children. getElementAttributePropertyList adds the rule's name attribute when one is
 * present.
 */
package com.zallador.apigateway.runtime.provider.factory.convertors.bean;

import com.zallador.apigateway.api.model.policy.PolicyActionParameter;
import com.zallador.apigateway.runtime.provider.factory.convertors.GatewayADBBean;
import com.zallador.pg.policy.ConvertorHelper;
import com.zallador.pg.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.List;

import javax.xml.namespace.QName;

import org.apache.axiom.om.OMAttribute;
import org.apache.axis2.databinding.utils.Constants;

/**
 * The Class ContextRule.
 *
 */
public class ContextRule extends GatewayADBBean {

	/** The Constant serialVersionUID. */
	private static final long serialVersionUID = 6725982493933429071L;

	/** The rule param. */
	PolicyActionParameter ruleParam;

	/** The rule Q name. */
	QName ruleQname = new QName("http://ws.apache.org/ns/synapse", "rule");

	/**
	 * Instantiates a new context rule.
	 * @param ruleParam  the rule param
	 */
	@SuppressWarnings("rawtypes")
	public ContextRule(PolicyActionParameter ruleParam) {
		this.ruleParam = ruleParam;
	}

	/* (non-Javadoc)
	 * @see com.zallador.apigateway.runtime.provider.factory.convertors.GatewayADBBean#getQName()
	 */
	@Override
	public QName getQName() {
		return ruleQname;
	}

	/* (non-Javadoc)
	 * @see com.zallador.apigateway.runtime.provider.factory.convertors.GatewayADBBean#getElementPropertyList()
	 */
	@Override
	public Object[] getElementPropertyList() {
		ArrayList<Object> propertyList = new ArrayList<Object>();

		// Parameters
		List<PolicyActionParameter> parameters = ruleParam.getParameters();

		// context condition
		List<PolicyActionParameter> conditionParams = ConvertorHelper.getAllPolicyParametersByID("contextCondition",
				parameters);
		// The operator defaults to or. Only the first contextConditionOperator value is used,
		// lowercased, so AND becomes and, and that word names the group element.
		String operator = "or";
		List<String> operatorValueList = ConvertorHelper.getPolicyParameterValue("contextConditionOperator", parameters);
		if (CollectionUtils.neitherNullNorEmpty(operatorValueList)) {
			operator = operatorValueList.get(0).toLowerCase();
		}

		// The group is added even when no condition parameters match, which gives an empty
		// operator element before the send.
		ContextConditionOperator operatorBean = new ContextConditionOperator(operator, conditionParams);
		propertyList.add(operatorBean.getQName());
		propertyList.add(operatorBean);

		// Routing EndPoint
		PolicyActionParameter routingParam = ConvertorHelper.getPolicyParameterByID("routeTo", parameters);
		// A routeTo parameter must be present, because the lookup result is dereferenced without a
		// check and its absence throws NullPointerException.
		AddressEndpoint addressEndpoint = new AddressEndpoint(routingParam.getParameters());
		Endpoint ep = new Endpoint(addressEndpoint);
		Send send = new Send(ep);
		propertyList.add(send.getQName());
		propertyList.add(send);

		return propertyList.toArray();
	}

	/* (non-Javadoc)
	 * @see com.zallador.apigateway.runtime.provider.factory.convertors.GatewayADBBean#getElementAttributePropertyList()
	 */
	@SuppressWarnings("rawtypes")
	@Override
	public Object[] getElementAttributePropertyList() {
		ArrayList attributeList = new ArrayList();
		// name
		List<String> valueArray = ConvertorHelper.getPolicyParameterValue("name", ruleParam.getParameters());
		// The name attribute appears only for a non-null, non-empty value list. Otherwise the
		// returned array is empty.
		if (valueArray != null && valueArray.size() > 0) {
			OMAttribute valueAttribute = this.createOMAttribute("name", ConvertorHelper.getValue(valueArray));
			attributeList.add(Constants.OM_ATTRIBUTE_KEY);
			attributeList.add(valueAttribute);
		}
		return attributeList.toArray();

	}

}
