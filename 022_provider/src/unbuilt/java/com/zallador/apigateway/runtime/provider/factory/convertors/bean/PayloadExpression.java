/*
 * Builds a Synapse payloadExpression element from a payloadIdentifier parameter. Its attributes
 * are expressionType and expression, with defaults, plus an optional value. Its children are
 * Namespace elements, one per namespace parameter, each built from a prefix and a uri. ContentRule
 * creates one instance per payloadIdentifier and places it before the rule's Send.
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

public class PayloadExpression extends GatewayADBBean {
	private static final long serialVersionUID = 1L;

	private static final String PAYLOAD_EXPRESSION = "payloadExpression";
	private static final String STR_EXPRESSION = "expression";
	private static final String STR_NS = "namespace";
	private static final String STR_PREFIX = "prefix";
	private static final String STR_URI = "uri";
	private static final String STR_TYPE = "expressionType";
	private static final String STR_VALUE = "value";
	
	PolicyActionParameter parameter;
	
	public PayloadExpression(PolicyActionParameter parameter) {
		this.parameter = parameter;
	}

	/**
	 * Instance field initializers run before the constructor body whatever their position in the
	 * source, so this QName is set before any getter is called.
	 */
	QName payloadExpression = new QName("http://ws.apache.org/ns/synapse", PAYLOAD_EXPRESSION);

	@Override
	public QName getQName() {
		return payloadExpression;
	}

	@Override
	public Object[] getElementPropertyList() {
		ArrayList<Object> propertyList = new ArrayList<Object>();

		List<PolicyActionParameter> parameters = parameter.getParameters();
		List<PolicyActionParameter> namespaceParameters = ConvertorHelper.getAllPolicyParametersByID(STR_NS,
				parameters);

		// Each namespace child yields one Namespace from its first prefix value and first uri
		// value; prefix p and uri u give the pair QName, Namespace(p, u).
		for (PolicyActionParameter namespaceParam : namespaceParameters) {
			List<PolicyActionParameter> nsChildParams = namespaceParam.getParameters();
			String prefix = ConvertorHelper.getPolicyParameterValue(STR_PREFIX, nsChildParams).get(0);
			String uri = ConvertorHelper.getPolicyParameterValue(STR_URI, nsChildParams).get(0);
			Namespace namespace = new Namespace(prefix, uri);
			propertyList.add(namespace.getQName());
			propertyList.add(namespace);
		}

		return propertyList.toArray();
	}

	@Override
	public Object[] getElementAttributePropertyList() {
		ArrayList<Object> attributeList = new ArrayList<Object>();
		// When the parameter lacks them, expressionType defaults to xpath and the expression to an
		// empty string; both attributes are always written, type first.
		String type = "xpath";
		String expression = "";
		List<PolicyActionParameter> parameters = parameter.getParameters();
		List<String> typeAsList = ConvertorHelper.getPolicyParameterValue(STR_TYPE, parameters);
		List<String> exprAsList = ConvertorHelper.getPolicyParameterValue(STR_EXPRESSION, parameters);
		
		// Only a null list keeps the default; a non-null list, even an empty one, is passed to
		// getValue.
		if(typeAsList != null)
			type = ConvertorHelper.getValue(typeAsList);
		if(exprAsList != null)
			expression = ConvertorHelper.getValue(exprAsList);
		
		OMAttribute typeAttribute = createOMAttribute(STR_TYPE, type);
		attributeList.add(Constants.OM_ATTRIBUTE_KEY);
		attributeList.add(typeAttribute);
		
		OMAttribute expressionAttribute = createOMAttribute(STR_EXPRESSION, expression);
		attributeList.add(Constants.OM_ATTRIBUTE_KEY);
		attributeList.add(expressionAttribute);
		
		List<String> valueArray = ConvertorHelper.getPolicyParameterValue(STR_VALUE, parameters);
		// Unlike the other two attributes, value is optional and is written only for a non-empty
		// list.
		if(!CollectionUtils.isEmpty(valueArray)){
			OMAttribute valueAttribute = createOMAttribute(STR_VALUE, ConvertorHelper.getValue(valueArray));
			attributeList.add(Constants.OM_ATTRIBUTE_KEY);
			attributeList.add(valueAttribute);
		}
		return attributeList.toArray();
	}	
}
