package com.zallador.apigateway.runtime.provider.factory.convertors.bean;

import com.zallador.apigateway.api.model.policy.PolicyActionParameter;
import com.zallador.apigateway.runtime.provider.factory.convertors.GatewayADBBean;

import java.util.ArrayList;
import java.util.List;

import javax.xml.namespace.QName;

/**
 * The Class NameValuePairs.
 */
public class NameValuePairs extends GatewayADBBean {

	/** The parameters. */
	private List<PolicyActionParameter> parameters;
	
	/** The element name. */
	private String elementName;
	
	/** The pair element name. */
	private String pairElementName;
	
	/** The name attribute name. */
	private String nameAttributeName;
	
	/** The value attribute name. */
	private String valueAttributeName;

	/**
	 * Instantiates a new name value pairs.
	 *
	 * @param parameters the parameters
	 * @param elementName the element name
	 * @param pairElementName the pair element name
	 * @param keyAttributeName the key attribute name
	 * @param valueAttributeName the value attribute name
	 */
	public NameValuePairs(List<PolicyActionParameter> parameters, String elementName, String pairElementName, String keyAttributeName, String valueAttributeName) {
		this.parameters = parameters;
		this.elementName = elementName;
		this.pairElementName = pairElementName;
		// The key attribute name is the parameter ID whose value fills each pair's name attribute.
		this.nameAttributeName = keyAttributeName;
		this.valueAttributeName = valueAttributeName;
	}

	/* (non-Javadoc)
	 * @see com.zallador.apigateway.runtime.provider.factory.convertors.GatewayADBBean#getQName()
	 */
	@Override
	public QName getQName() {

		return new QName("http://ws.apache.org/ns/synapse", elementName);
	}

	/* (non-Javadoc)
	 * @see com.zallador.apigateway.runtime.provider.factory.convertors.GatewayADBBean#getElementPropertyList()
	 */
	@Override
	public Object[] getElementPropertyList() {
		ArrayList<Object> propertyList = new ArrayList<Object>();

		// Each parameter becomes one pair element, in list order, and all of them share the same
		// element and attribute IDs. The list is iterated directly, so it has to be non-null.
		for (PolicyActionParameter parameter : parameters) {
			NameValuePair pair = new NameValuePair(parameter, pairElementName, nameAttributeName, valueAttributeName);
			propertyList.add(pair.getQName());
			propertyList.add(pair);
		}
		return propertyList.toArray();
	}

	/* (non-Javadoc)
	 * @see com.zallador.apigateway.runtime.provider.factory.convertors.GatewayADBBean#getElementAttributePropertyList()
	 */
	@Override
	public Object[] getElementAttributePropertyList() {
		// The wrapper element carries no attributes and returns null.
		return null;
	}

}
