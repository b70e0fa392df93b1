/*
 * Converts an authorizeUser policy action into a synapse authorization element. Its users, groups
 * and accessProfiles parameters become child elements, in that order, each holding one
 * comma-joined text value.
 */
package com.zallador.apigateway.runtime.provider.factory.convertors;

import com.zallador.apigateway.api.model.policy.PolicyAction;
import com.zallador.apigateway.api.model.policy.PolicyActionParameter;
import com.zallador.pg.policy.ConvertorHelper;
import com.zallador.pg.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.List;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLStreamReader;

import org.apache.axis2.databinding.utils.reader.ADBXMLStreamReaderImpl;
import org.apache.commons.lang.StringUtils;

/**
 * Only whole actions are supported; the parameter overload always throws.
 */
public class AuthorizeUserPolicyActionConvertor extends AbstractOMElementConvertor
{

	private static final String IDENTIFIER = "authorizeUser";

	@Override
	public String getIdentifier()
	{

		return IDENTIFIER;
	}

	@Override
	public XMLStreamReader getXMLStreamReader(PolicyAction input)
	{

		List<PolicyActionParameter> childParameters = input.getParameters();
		return getReader(childParameters);
	}

	@Override
	public XMLStreamReader getXMLStreamReader(PolicyActionParameter action)
	{

		throw new UnsupportedOperationException();
	}

	/**
	 * The property list alternates QName and value, which is the layout that
	 * ADBXMLStreamReaderImpl reads as child elements.
	 */
	private XMLStreamReader getReader(List<PolicyActionParameter> parameters)
	{

		QName qname = new QName("http://ws.apache.org/ns/synapse", "authorization");
		ArrayList propertyList = new ArrayList();

		List<String> users = ConvertorHelper.getPolicyParameterValue("users",
				parameters);
		// A null or empty list adds no child at all. If all three lists are empty, the result is
		// an empty authorization element.
		if (CollectionUtils.neitherNullNorEmpty(users))
		{
			// For example, users ["u1","u2"] becomes a users child with the text "u1,u2".
			String commaSeperatedList = StringUtils.join(users, ",");
			propertyList.add(new QName("http://ws.apache.org/ns/synapse", "users"));
			propertyList.add(commaSeperatedList);
		}

		List<String> groups = ConvertorHelper.getPolicyParameterValue("groups",
		    parameters);
		if (CollectionUtils.neitherNullNorEmpty(groups))
		{
			String commaSeperatedList = StringUtils.join(groups, ",");
			propertyList.add(new QName("http://ws.apache.org/ns/synapse", "groups"));
			propertyList.add(commaSeperatedList);
		}
		
		List<String> accessProfiles = ConvertorHelper.getPolicyParameterValue("accessProfiles",
			    parameters);
		if (CollectionUtils.neitherNullNorEmpty(accessProfiles))
		{
			String commaSeperatedList = StringUtils.join(accessProfiles, ",");
			propertyList.add(new QName("http://ws.apache.org/ns/synapse", "accessProfiles"));
			propertyList.add(commaSeperatedList);
		}

		// A null attribute array means the authorization element carries no attributes.
		return new ADBXMLStreamReaderImpl(qname, propertyList.toArray(), null);
	}
}
