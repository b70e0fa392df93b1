/*
 * Emits a Synapse element, xpath by default, whose expression attribute holds the first xpath-exp
 * value. It adds one namespace child for each namespace-src parameter, taking the prefix and URI
 * from that parameter's own children. The three-argument constructor renames the element and
 * attribute and reads parameters from the given parameter's children. The list constructor keeps
 * the xpath/expression defaults.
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

public class SRCXpathCriteria extends GatewayADBBean {

	private static final long serialVersionUID = 165678643L;
	
	List<PolicyActionParameter> parameters;
	
	/**
	 * Local part of the element name and name of its expression attribute; only the three-argument
	 * constructor overrides them.
	 */
	private String qName = "xpath";
	private String attrName = "expression";
	
	
	public SRCXpathCriteria (PolicyActionParameter parameter, String qName,String attributeName){
		this.parameters = parameter.getParameters();
		this.qName = qName;
		this.attrName = attributeName;
	}
	
	public SRCXpathCriteria(List<PolicyActionParameter> parameters){
		this.parameters = parameters;
	}

	@Override
	public QName getQName() {
		// A new QName is built on each call from qName, always in the Synapse namespace.
		return new QName("http://ws.apache.org/ns/synapse", qName);
	}

	@Override
	public Object[] getElementPropertyList() {
		
		ArrayList<Object> propertyList = new ArrayList<Object>();
		
		List<PolicyActionParameter> namespaceParameters = ConvertorHelper.getAllPolicyParametersByID(SRCCacheCriteria.SRC_XPATH_NAMESPACE, this.parameters);
		for(PolicyActionParameter namespaceParam : namespaceParameters){
			// Each namespace-src entry must carry at least one prefix-src and one uri-src value,
			// since the first of each is taken unchecked.
			String prefix = ConvertorHelper.getPolicyParameterValue("prefix-src", namespaceParam.getParameters()).get(0);
			String uri = ConvertorHelper.getPolicyParameterValue("uri-src", namespaceParam.getParameters()).get(0);

			Namespace namespace = new Namespace(prefix, uri);
			propertyList.add(namespace.getQName());
			propertyList.add(namespace);
		}

		return propertyList.toArray();
	}

	@Override
	public Object[] getElementAttributePropertyList() {
		// The expression is looked up only when attributes are requested, and at least one
		// xpath-exp value must exist; the first is used.
		List<String> policyParameterValue = ConvertorHelper.getPolicyParameterValue(SRCCacheCriteria.SRC_XPATH_EXPRESSION, this.parameters);
		
		ArrayList attributeList = new ArrayList();
		String expression = policyParameterValue.get(0);
		OMAttribute expressionAttribute = createOMAttribute(attrName, expression);
		attributeList.add(Constants.OM_ATTRIBUTE_KEY);
		attributeList.add(expressionAttribute);
		
		return attributeList.toArray();
	}

}
