/*
 * Builds one content-based routing rule as a `rule` element. Its optional name attribute comes
 * from the "name" child. Its children are one PayloadExpression per "payloadIdentifier" parameter,
 * followed by a Send that wraps an Endpoint around an AddressEndpoint built from the "routeTo"
 * parameter. The child beans are made fresh from ruleParam on every getElementPropertyList call.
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
 * 
 * ADB for Content Steering rule.
 *
 */
public class ContentRule extends GatewayADBBean {
	private static final long serialVersionUID = 7702816978841119949L;

	private static final String STR_RULE = "rule";
	private static final String STR_PAYLOAD_IDENTIFIER_CRITERIA = "payloadIdentifier";
	private static final String STR_XPATH = "xpath";
	PolicyActionParameter ruleParam;
	QName ruleQname = new QName("http://ws.apache.org/ns/synapse", STR_RULE);

	public ContentRule(PolicyActionParameter ruleParam) {
		this.ruleParam = ruleParam;
	}

	@Override
	public QName getQName() {
		return ruleQname;
	}

	@Override
	public Object[] getElementPropertyList() {

		ArrayList<Object> propertyList = new ArrayList<>();
		List<PolicyActionParameter> parameters = ruleParam.getParameters();

		List<PolicyActionParameter> params = ConvertorHelper
				.getAllPolicyParametersByID(STR_PAYLOAD_IDENTIFIER_CRITERIA, parameters);
		// The expressions keep parameter order and always come before the send element.
		for (PolicyActionParameter payloadIdentifierParam : params) {
			PayloadExpression expression = new PayloadExpression(payloadIdentifierParam);
			propertyList.add(expression.getQName());
			propertyList.add(expression);
		}

		// Gets the routeTo ADB bean
		PolicyActionParameter routingParam = ConvertorHelper.getPolicyParameterByID("routeTo", parameters);
		AddressEndpoint addressEndpoint = new AddressEndpoint(routingParam.getParameters());
		Endpoint ep = new Endpoint(addressEndpoint);
		Send send = new Send(ep);
		// adds it to property list
		propertyList.add(send.getQName());
		propertyList.add(send);

		return propertyList.toArray();
	}

	@Override
	public Object[] getElementAttributePropertyList() {
		ArrayList attributeList = new ArrayList<>();
		List<String> valueArray;

		valueArray = ConvertorHelper.getPolicyParameterValue("name",
				ruleParam.getParameters());

		// With no name value the attribute is left out and an empty array is returned.
		if (valueArray != null && valueArray.size() > 0) {
			OMAttribute valueAttribute = createOMAttribute("name",
					ConvertorHelper.getValue(valueArray));
			attributeList.add(Constants.OM_ATTRIBUTE_KEY);
			attributeList.add(valueAttribute);
		}

		return attributeList.toArray();
	}

}
