/*
 * Builds a criteria element from a parameter's children. The element is named payloadCriteria
 * unless the three-argument constructor gives another name. It can hold a "value" child whose text
 * is the first value entry, followed by one payloadExpression child for each payloadIdentifier
 * parameter. The element itself carries no attributes.
 */
package com.zallador.apigateway.runtime.provider.factory.convertors.bean;

import com.zallador.apigateway.api.model.policy.PolicyActionParameter;
import com.zallador.apigateway.runtime.provider.factory.convertors.GatewayADBBean;
import com.zallador.pg.policy.ConvertorHelper;

import java.util.ArrayList;
import java.util.List;

import javax.xml.namespace.QName;

public class PayloadCriteria extends GatewayADBBean {
	
	List<PolicyActionParameter> parameters;
	/**
	 * Default element name, replaced only by the three-argument constructor.
	 */
	private String qName = "payloadCriteria";
	private static final String STR_PAYLOAD_IDENTIFIER_CRITERIA="payloadIdentifier";

	public PayloadCriteria(PolicyActionParameter parameter, String qName, String attributeName) {
		// The parameter must not be null; only its child list is kept.
		this.parameters = parameter.getParameters();
		this.qName = qName;
	}

	public PayloadCriteria(PolicyActionParameter parameter) {
		this.parameters = parameter.getParameters();
	}

	@Override
	public QName getQName() {
		return new QName("http://ws.apache.org/ns/synapse", qName);
	}

	@Override
	public Object[] getElementPropertyList() {
		ArrayList propertyList = new ArrayList();
		
		// Only the first value entry is used. When none is present, no value child is written.
		List<String> values = ConvertorHelper.getPolicyParameterValue("value", parameters);
		if (values != null && !values.isEmpty()) {
			String policyParameterValue = values.get(0);
			propertyList.add(new QName("http://ws.apache.org/ns/synapse","value"));
			// A plain String follows the QName here, so the value element's content is the text
			// itself rather than a nested bean.
			propertyList.add(policyParameterValue);
		}
		
		// Expressions follow the value child and keep the order of the payloadIdentifier
		// parameters.
		List<PolicyActionParameter> params = ConvertorHelper.getAllPolicyParametersByID(STR_PAYLOAD_IDENTIFIER_CRITERIA, this.parameters);
        for(PolicyActionParameter payloadIdentifierParam : params) 
        {
        	PayloadExpression expression = new PayloadExpression(payloadIdentifierParam);
        	propertyList.add(expression.getQName());
            propertyList.add(expression);        
        }

		return propertyList.toArray();
	}

	@Override
	public Object[] getElementAttributePropertyList() {
		// Returns an empty array rather than null, so the criteria element has no attributes.
		ArrayList attributeList = new ArrayList();
		
		return attributeList.toArray();
	}

}
