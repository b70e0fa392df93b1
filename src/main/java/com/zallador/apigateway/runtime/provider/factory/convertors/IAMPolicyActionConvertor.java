/*
 * Converts an evaluatePolicy action into a synapse enforcement-actions element with an allow-anon
 * attribute and a nested expressions tree. Each IdentificationRule parameter becomes a params
 * element. Its identify, type and optional servicePrincipalName attributes come from the rule's
 * child values, and its content child is built from payloadIdentifier parameters. The
 * logicalConnector value decides how params are grouped into expression elements.
 * getIdentificationTypes rebuilds the same tree, only to collect the identification types.
 */
package com.zallador.apigateway.runtime.provider.factory.convertors;

import com.zallador.apigateway.api.model.policy.PolicyAction;
import com.zallador.apigateway.api.model.policy.PolicyActionParameter;
import com.zallador.apigateway.runtime.provider.factory.convertors.bean.PayloadExpression;
import com.zallador.pg.policy.ConvertorHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLStreamReader;

import org.apache.axiom.om.OMAbstractFactory;
import org.apache.axiom.om.OMAttribute;
import org.apache.axiom.om.OMFactory;
import org.apache.axis2.databinding.utils.Constants;
import org.apache.axis2.databinding.utils.reader.ADBXMLStreamReaderImpl;

public class IAMPolicyActionConvertor extends AbstractOMElementConvertor
{

	private static final String IDENTIFIER = "evaluatePolicy";

	@Override
	public String getIdentifier()
	{

		return IDENTIFIER;
	}

	@Override
	public XMLStreamReader getXMLStreamReader(PolicyAction action)
	{

		// This QName names the root element and is also paired with the Expressions bean. The
		// child is still named expressions, because GatewayADBBean.getPullParser ignores the name
		// it is given.
		QName qname = new QName("http://ws.apache.org/ns/synapse", "enforcement-actions");
		
		List<PolicyActionParameter> childParameters = action.getParameters();
				
		List<String> identificationConnectorList = ConvertorHelper.getPolicyParameterValue("logicalConnector",
				childParameters);
		// The connector may be null; getExpressions then falls back to the and grouping.
		String connector = ConvertorHelper.getValue(identificationConnectorList);

		List<PolicyActionParameter> identificationParams = ConvertorHelper
				.getAllPolicyParametersByID("IdentificationRule", childParameters);
		List<Expression> expressions = getExpressions(identificationParams, connector);
		Expressions exps = new Expressions(expressions);
		ArrayList propertyList = new ArrayList();
		propertyList.add(qname);
		propertyList.add(exps);
		
		//set allowanonymous to false default	
		List<String> allowanonymousList = ConvertorHelper.getPolicyParameterValue("allowAnonymous",
				childParameters);
		// Without an allowAnonymous parameter, the attribute is written as allow-anon="false".
		String allowAnon = "false";
		if(allowanonymousList != null)
			allowAnon = ConvertorHelper.getValue(allowanonymousList);	
				
		OMFactory factory = OMAbstractFactory
				.getOMFactory();
		ArrayList attributeList = new ArrayList();
		OMAttribute restrictionAttibute = factory.createOMAttribute("allow-anon", null,
				allowAnon);
		attributeList.add(Constants.OM_ATTRIBUTE_KEY);
		attributeList.add(restrictionAttibute);
		
		

		// The root has a single expressions child, plus the allow-anon attribute taken from the
		// OM_ATTRIBUTE_KEY and attribute pair.
		return new ADBXMLStreamReaderImpl(qname, propertyList.toArray(), attributeList.toArray());
	}

	/**
	 * Repeats the connector lookup and grouping of getXMLStreamReader, so the types come out in
	 * the same order the params are written.
	 */
	public List<String> getIdentificationTypes(PolicyAction action)
	{

		List<String> identificationTypes = new ArrayList<>();
		
		List<PolicyActionParameter> childParameters = action.getParameters();
		
		List<String> identificationConnectorList = ConvertorHelper.getPolicyParameterValue("logicalConnector",
				childParameters);
		String connector = ConvertorHelper.getValue(identificationConnectorList);

		List<PolicyActionParameter> identificationParams = ConvertorHelper
				.getAllPolicyParametersByID("IdentificationRule", childParameters);
		// A new tree is built on every call; nothing is cached between this method and
		// getXMLStreamReader.
		List<Expression> expressions = getExpressions(identificationParams, connector);

		for (Expression expression : expressions)
		{
			Object[] props = expression.getElementPropertyList();
			for (Object prop : props)
			{
				// The property list alternates QName and Param, so this check skips the QName
				// entries.
				if (prop instanceof Param)
				{
					String identicationType = ((Param) prop).getIdentificationType();
					// Rules without an identificationType are skipped; duplicates are kept, so two
					// rules of the same type give two entries.
					if (identicationType != null)
						identificationTypes.add(identicationType);
				}
			}
		}
		return identificationTypes;
	}

	@Override
	public XMLStreamReader getXMLStreamReader(PolicyActionParameter action)
	{

		throw new UnsupportedOperationException();
	}

	/**
	 * For example, three rules with "or" give three expression elements with one params each; with
	 * "and" or any other connector, they give one expression holding three params.
	 */
	private List<Expression> getExpressions(List<PolicyActionParameter> identificationParams, String connector)
	{

		List<Expression> returnExp = new ArrayList<>();
		// The test is case-insensitive, so "OR" also selects one expression per rule.
		if (connector != null && "or".equalsIgnoreCase(connector))
		{
			for (PolicyActionParameter param : identificationParams)
			{

				List<PolicyActionParameter> childParams = param.getParameters();
				Map<String, String> attributes = new HashMap<>();
				ConvertorHelper.getParameterValuesFromCollection(childParams, attributes);
				List<PolicyActionParameter> elementIdentificationParams = ConvertorHelper
						.getAllPolicyParametersByID("payloadIdentifier", childParams);
				Content content = createElementIdentificationContent(elementIdentificationParams);
				Param parameter = new Param(attributes, content);
				// With no rules, the or branch adds nothing, which leaves the expressions element
				// empty.
				Expression exp = new Expression(Collections.singletonList(parameter));
				returnExp.add(exp);
			}

		}
		else
		{
			// default to and
			List<Param> allParams = new ArrayList<>();
			for (PolicyActionParameter param : identificationParams)
			{

				List<PolicyActionParameter> childParams = param.getParameters();
				Map<String, String> attributes = new HashMap<>();
				ConvertorHelper.getParameterValuesFromCollection(childParams, attributes);
				List<PolicyActionParameter> elementIdentificationParams = ConvertorHelper
						.getAllPolicyParametersByID("payloadIdentifier", childParams);
				Content content = createElementIdentificationContent(elementIdentificationParams);
				Param parameter = new Param(attributes, content);
				allParams.add(parameter);
			}

			// With no rules, this still adds one expression element that has no params.
			Expression exp = new Expression(allParams);
			returnExp.add(exp);
		}

		return returnExp;
	}

	/**
	 * Returns null for an empty list, so the Param writes no content child.
	 */
	private Content createElementIdentificationContent(List<PolicyActionParameter> elementIdentificationParams)
	{

		String expressionQuery = null;
		if (elementIdentificationParams.isEmpty())
			return null;

		return new Content(elementIdentificationParams);
	}

	/**
	 * Lists each Expression as a child pair and has no attributes.
	 */
	static class Expressions extends GatewayADBBean
	{

		List<Expression> expressions;

		Expressions(List<Expression> expressions)
		{

			this.expressions = expressions;
		}

		@Override
		public QName getQName()
		{

			return new QName("http://ws.apache.org/ns/synapse", "expressions");
		}

		@Override
		public Object[] getElementPropertyList()
		{

			ArrayList propertyList = new ArrayList();
			for (Expression param : expressions)
			{

				propertyList.add(param.getQName());
				propertyList.add(param);
			}
			return propertyList.toArray();
		}

		@Override
		public Object[] getElementAttributePropertyList()
		{

			return null;
		}

	}

	/**
	 * Holds the params that are grouped together under one connector choice.
	 */
	static class Expression extends GatewayADBBean
	{

		List<Param> params;

		Expression(List<Param> param)
		{

			this.params = param;
		}

		@Override
		public QName getQName()
		{

			return new QName("http://ws.apache.org/ns/synapse", "expression");
		}

		@Override
		public Object[] getElementPropertyList()
		{

			ArrayList propertyList = new ArrayList();
			for (Param param : params)
			{

				propertyList.add(param.getQName());
				propertyList.add(param);
			}
			return propertyList.toArray();
		}

		@Override
		public Object[] getElementAttributePropertyList()
		{

			return null;
		}

	}

	/**
	 * Named params; attributes come from the rule's map and the optional content becomes its only
	 * child.
	 */
	static class Param extends GatewayADBBean
	{

		Map<String, String> attributes;
		Content content;

		Param(Map<String, String> map, Content content)
		{

			this.attributes = map;
			this.content = content;
		}

		@Override
		public QName getQName()
		{

			return new QName("http://ws.apache.org/ns/synapse", "params");
		}

		@Override
		public Object[] getElementPropertyList()
		{

			ArrayList propertyList = new ArrayList();
			if (content != null)
			{

				propertyList.add(content.getQName());
				propertyList.add(content);
			}
			return propertyList.toArray();
		}

		@Override
		public Object[] getElementAttributePropertyList()
		{

			ArrayList attributePropertyList = new ArrayList();
			// Defaults to identify="strict" when the rule has no applicationLookup value.
			String lookupValue = attributes.get("applicationLookup");
			if (lookupValue == null)
				lookupValue = "strict";

			attributePropertyList.add(Constants.OM_ATTRIBUTE_KEY);
			attributePropertyList.add(createOMAttribute("identify", lookupValue));
			
			// The type attribute is added even when identificationType is absent, in which case
			// its value is null.
			String type = attributes.get("identificationType");
			attributePropertyList.add(Constants.OM_ATTRIBUTE_KEY);
			attributePropertyList.add(createOMAttribute("type", type));
			
			// Added only when present, so rules without a service principal name carry just two
			// attributes.
			String servicePrincipalName = attributes.get("servicePrincipalName");
			if(servicePrincipalName != null) {
				attributePropertyList.add(Constants.OM_ATTRIBUTE_KEY);
				attributePropertyList.add(createOMAttribute("servicePrincipalName", servicePrincipalName));
			}
			
			return attributePropertyList.toArray();
		}

		/**
		 * Reads the same map entry as the type attribute; getIdentificationTypes relies on it.
		 */
		public String getIdentificationType()
		{

			return attributes.get("identificationType");
		}

	}

	/**
	 * Wraps the payloadIdentifier parameters of one rule; it is created only for a non-empty list.
	 */
	static class Content extends GatewayADBBean
	{

		List<PolicyActionParameter> allParameters;

		Content(List<PolicyActionParameter> param)
		{

			allParameters = param;
		}

		@Override
		public QName getQName()
		{

			return new QName("http://ws.apache.org/ns/synapse", "content");
		}

		@Override
		public Object[] getElementPropertyList()
		{

			ArrayList propertyList = new ArrayList();
			for (PolicyActionParameter parameter : allParameters)
			{

				// Each parameter becomes a PayloadExpression child, named by its own getQName.
				PayloadExpression expression = new PayloadExpression(parameter);
				propertyList.add(expression.getQName());
				propertyList.add(expression);

			}
			return propertyList.toArray();
		}

		@Override
		public Object[] getElementAttributePropertyList()
		{

			// An empty array, unlike the null used by the sibling beans; either way no attributes
			// are written.
			ArrayList attributePropertyList = new ArrayList();
			return attributePropertyList.toArray();
		}
	}
	
}
