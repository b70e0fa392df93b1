/*
 * Turns one rule policy parameter into a bean tree for a rule element in the Synapse namespace.
 * getElementPropertyList reads the rule's child parameters and emits, in order, one
 * PayloadExpression per payloadIdentifier parameter, then a Send wrapping an Endpoint and
 * AddressEndpoint built from the routeTo parameter's children. getElementAttributePropertyList
 * adds a name attribute only when the rule carries a name value. Each list alternates a key with
 * the object it belongs to.
 */
package com.zallador.apigateway.runtime.provider.factory.convertors.bean;

import com.zallador.apigateway.api.model.policy.PolicyActionParameter;
import com.zallador.apigateway.runtime.provider.factory.convertors.GatewayADBBean;
import com.zallador.pg.policy.ConvertorHelper;

import java.util.ArrayList;
import java.util.List;

import javax.xml.namespace.QName;

import org.apache.axiom.om.OMAttribute;
import org.apache.axis2.databinding.utils.Constants;

/**
 * The Class ContentRule.
 * 
 */
public class ContentRule extends GatewayADBBean {

	/** The Constant serialVersionUID. */
	private static final long serialVersionUID = 7702816978841119949L;
	
	/** The Constant STR_RULE. */
	private static final String STR_RULE = "rule";
	
	/** The Constant STR_PAYLOAD_IDENTIFIER_CRITERIA. */
	private static final String STR_PAYLOAD_IDENTIFIER_CRITERIA = "payloadIdentifier";
	
	/** The Constant STR_XPATH. */
	private static final String STR_XPATH = "xpath";
	
	/** The rule param. */
	PolicyActionParameter ruleParam;
	
	/** The rule Q name. */
	QName ruleQname = new QName("http://ws.apache.org/ns/synapse", STR_RULE);

	/**
	 * Instantiates a new content rule.
	 * 
	 * @param ruleParam
	 *            the rule param
	 */
	@SuppressWarnings("rawtypes")
	public ContentRule(PolicyActionParameter ruleParam) {
		this.ruleParam = ruleParam;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.zallador.apigateway.runtime.provider.factory.convertors.GatewayADBBean#getQName()
	 */
	@Override
	public QName getQName() {
		return ruleQname;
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

		// Parameters
		List<PolicyActionParameter> parameters = ruleParam.getParameters();

		// PayloadExpression
		List<PolicyActionParameter> params = ConvertorHelper.getAllPolicyParametersByID(STR_PAYLOAD_IDENTIFIER_CRITERIA, parameters);
		// Zero matching parameters yields no expression children. Each match adds its QName
		// followed by its bean, so the array keeps that key-then-value pairing in parameter order.
		for (PolicyActionParameter payloadIdentifierParam : params) {
			PayloadExpression expression = new PayloadExpression(payloadIdentifierParam);
			propertyList.add(expression.getQName());
			propertyList.add(expression);
		}

		// Routing EndPoint
		PolicyActionParameter routingParam = ConvertorHelper.getPolicyParameterByID("routeTo", parameters);
		// A routeTo parameter must be present, because the lookup result is dereferenced without a
		// check and a rule without one throws NullPointerException. The send always follows every
		// payload expression.
		AddressEndpoint addressEndpoint = new AddressEndpoint(routingParam.getParameters());
		Endpoint ep = new Endpoint(addressEndpoint);
		Send send = new Send(ep);
		propertyList.add(send.getQName());
		propertyList.add(send);

		return propertyList.toArray();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.zallador.apigateway.runtime.provider.factory.convertors.GatewayADBBean#getElementAttributePropertyList()
	 */
	@Override
	public Object[] getElementAttributePropertyList() {
		ArrayList attributeList = new ArrayList();
		// name
		List<String> valueArray = ConvertorHelper.getPolicyParameterValue("name", ruleParam.getParameters());
		// The attribute is emitted only for a non-null, non-empty value list. Otherwise the
		// returned array is empty and the element gets no name attribute.
		if (valueArray != null && valueArray.size() > 0) {
			OMAttribute valueAttribute = this.createOMAttribute("name", ConvertorHelper.getValue(valueArray));
			// The OM_ATTRIBUTE_KEY marker comes before the OMAttribute itself, the pairing Axis2
			// ADB uses for attribute arrays.
			attributeList.add(Constants.OM_ATTRIBUTE_KEY);
			attributeList.add(valueAttribute);
		}
		return attributeList.toArray();

	}

}
