/*
 * Builds a payloadExpression element in the synapse namespace from one parameter's children. Its
 * attributes are expressionType (default "xpath"), expression (default "") and an optional value.
 * Its children are one Namespace element for each "namespace" child parameter. PayloadCriteria
 * creates one of these for each payloadIdentifier parameter.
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

public class PayloadExpression extends GatewayADBBean {
	
	private static final String PAYLOAD_EXPRESSION = "payloadExpression";
	private static final String STR_EXPRESSION = "expression";
	private static final String STR_NS = "namespace";
    private static final String STR_PREFIX = "prefix";
    private static final String STR_URI = "uri";
    private static final String STR_TYPE="expressionType";
    private static final String STR_VALUE="value";
    
	PolicyActionParameter parameter;
	
	public PayloadExpression(PolicyActionParameter parameter)
	{
		this.parameter = parameter;
	}

	QName payloadExpression = new QName("http://ws.apache.org/ns/synapse",PAYLOAD_EXPRESSION);

	@Override
	public QName getQName() {
		return payloadExpression;
	}

	@Override
	public Object[] getElementPropertyList() {
		ArrayList<Object> propertyList = new ArrayList<Object>();

        List<PolicyActionParameter> parameters=parameter.getParameters();
        
        // Each namespace parameter must have at least one prefix value and one uri value, because
        // get(0) is called on both lists. Only the first of each is used.
        List<PolicyActionParameter> namespaceParameters = ConvertorHelper.getAllPolicyParametersByID(STR_NS, parameters);
        for(PolicyActionParameter namespaceParam : namespaceParameters) {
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
		ArrayList attributeList = new ArrayList();
		
		// These defaults apply only when the parameter has no expressionType list or no expression
		// list.
		String type="xpath";
		String expression="";
        List<PolicyActionParameter> parameters=this.parameter.getParameters();
        
        List<String> typeAsList = ConvertorHelper.getPolicyParameterValue(STR_TYPE, parameters);
        List<String> exprAsList = ConvertorHelper.getPolicyParameterValue(STR_EXPRESSION, parameters);
        
		if(typeAsList!=null) {
		    type = ConvertorHelper.getValue(typeAsList);
		}

		if(exprAsList!=null) {
		    expression = ConvertorHelper.getValue(exprAsList);
		}

		// expressionType and expression are always written, in that order. Any value attribute
		// follows them.
		OMAttribute typeAttribute = createOMAttribute(STR_TYPE, type);
		attributeList.add(Constants.OM_ATTRIBUTE_KEY);
		attributeList.add(typeAttribute);
		
		OMAttribute expressionAttribute = createOMAttribute(STR_EXPRESSION, expression);
		attributeList.add(Constants.OM_ATTRIBUTE_KEY);
		attributeList.add(expressionAttribute);

        //optional attribute
		List<String> valueArray=ConvertorHelper.getPolicyParameterValue(STR_VALUE, parameters);
		// value appears only when at least one entry exists. E.g. children expression "//a" and
		// value "x" with no type give expressionType="xpath", expression="//a", value="x".
		if (valueArray!=null&&valueArray.size()>0) {
		    OMAttribute valueAttribute = createOMAttribute(STR_VALUE, ConvertorHelper.getValue(valueArray));
		    attributeList.add(Constants.OM_ATTRIBUTE_KEY);
	        attributeList.add(valueAttribute);
		}

		return attributeList.toArray();
	}

	
}
