/*
 * Builds a Synapse-namespaced rule element for payload-based routing from a policy action
 * parameter tree. getElementPropertyList emits one PayloadExpression child for each
 * payloadIdentifier parameter. It then adds a Send wrapping an Endpoint and an AddressEndpoint
 * built from the routeTo parameter's children, so the send is always the last child.
 * getElementAttributePropertyList adds a name attribute only when a name value is present. Both
 * arrays alternate a key (a QName, or the attribute key) with the object it labels.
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

public class ContentRule extends GatewayADBBean {
	private static final long serialVersionUID = 7702816978841119949L;

	private static final String STR_RULE = "rule";
	private static final String STR_PAYLOAD_IDENTIFIER_CRITERIA = "payloadIdentifier";
	
	private static final String STR_XPATH = "xpath";
	
	PolicyActionParameter ruleParam;
	QName ruleQname = new QName("http://ws.apache.org/ns/synapse", STR_RULE);
	
	public ContentRule(PolicyActionParameter ruleParam){
		this.ruleParam = ruleParam;
	}
	
	@Override
	public QName getQName() {		
		return ruleQname;
	}

	@Override
	public Object[] getElementPropertyList() {
		ArrayList<Object> propertyList = new ArrayList<Object>();
		List<PolicyActionParameter> parameters = ruleParam.getParameters();
		// Each payloadIdentifier parameter becomes its own expression, in the order the helper
		// returns them; an empty result adds no expression, leaving the send as the only child.
		List<PolicyActionParameter> params = ConvertorHelper.getAllPolicyParametersByID(
				STR_PAYLOAD_IDENTIFIER_CRITERIA, parameters);
		
		for (PolicyActionParameter payloadIdentifierParam : params) {
			PayloadExpression expression = new PayloadExpression(payloadIdentifierParam);
			propertyList.add(expression.getQName());
			propertyList.add(expression);
		}
		
		PolicyActionParameter routingParam = ConvertorHelper.getPolicyParameterByID("routeTo", parameters);
		AddressEndpoint addressEndpoint = new AddressEndpoint(routingParam.getParameters());
		Endpoint ep = new Endpoint(addressEndpoint);
		Send send = new Send(ep);
		// Children go in as a QName followed by the bean itself, the same pairing used for the
		// expressions, so the order of these pairs sets the child order.
		propertyList.add(send.getQName());
		propertyList.add(send);
		return propertyList.toArray();
	}

	@Override
	public Object[] getElementAttributePropertyList() {
		ArrayList<Object> attributeList = new ArrayList<Object>();
		List<String> valueArray = ConvertorHelper.getPolicyParameterValue("name", ruleParam.getParameters());
		// With no name value the array stays empty and the element carries no attributes.
		if(!CollectionUtils.isEmpty(valueArray)){
			OMAttribute valueAttribute = createOMAttribute("name", ConvertorHelper.getValue(valueArray));
			attributeList.add(Constants.OM_ATTRIBUTE_KEY);
			attributeList.add(valueAttribute);
		}
		return attributeList.toArray();
	}
}
