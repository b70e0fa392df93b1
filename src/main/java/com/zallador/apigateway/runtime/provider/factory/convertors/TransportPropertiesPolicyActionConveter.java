/*
 * Shared base for converters that write name and value properties as synapse-namespace XML;
 * subclasses supply only element names and template keys. It takes each property parameter from a
 * policy action and reads its key and value children. It then emits a root element containing a
 * list element, with one property element per entry that carries the key and value as attributes.
 * Properties and Property are inner classes, so their QNames come from the enclosing converter's
 * hooks. Only the policy-action entry point is supported.
 */
package com.zallador.apigateway.runtime.provider.factory.convertors;

import com.zallador.apigateway.api.model.policy.PolicyAction;
import com.zallador.apigateway.api.model.policy.PolicyActionParameter;
import com.zallador.pg.policy.ConvertorHelper;

import java.util.ArrayList;
import java.util.List;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLStreamReader;

import org.apache.axis2.databinding.utils.Constants;
import org.apache.axis2.databinding.utils.reader.ADBXMLStreamReaderImpl;

public abstract class TransportPropertiesPolicyActionConveter extends
		AbstractOMElementConvertor {

	/**
	 * These hooks name the root, list and property elements, and give the template keys that
	 * locate property parameters and their key and value children. The key hooks are used as
	 * receivers of equals, so they must not return null.
	 */
	protected abstract String getPropertyRootElementName();

	protected abstract String getPropertyListElementName();

	protected abstract String getPropertyElementName();

	protected abstract String getPropertyTemplateKey();

	protected abstract String getPropertyKeyTemplateKey();

	protected abstract String getPropertyValueTemplateKey();

	/**
	 * Attribute names default to name and value, and a subclass may override them.
	 */
	protected String getKeyAttributeName() {
		return "name";
	}

	public String getValueAttributeName() {
		return "value";
	}

	@Override
	public XMLStreamReader getXMLStreamReader(PolicyAction input) {
		List<PolicyActionParameter> childParameters = input.getParameters();
		return getReader(childParameters);
	}

	@Override
	public XMLStreamReader getXMLStreamReader(PolicyActionParameter action) {
		// Input given as a single parameter is rejected; only a whole action can be converted.
		throw new UnsupportedOperationException();
	}

	private XMLStreamReader getReader(List<PolicyActionParameter> parameters) {

		// The root element takes its local name from the subclass, for example http-headers or
		// jms-properties.
		final QName CONFIG_Q = new QName("http://ws.apache.org/ns/synapse",
				this.getPropertyRootElementName());

		ArrayList propertyList = new ArrayList();
		List<Property> propsList = processProperties(parameters);
		Properties properties = new Properties(propsList);
		propertyList.add(properties.getQName());
		propertyList.add(properties);
		return new ADBXMLStreamReaderImpl(CONFIG_Q, propertyList.toArray(), null);
	}

	private List<Property> processProperties(List<PolicyActionParameter> parameters) {
		List<Property> properties = new ArrayList<Property>();
		// Only top-level parameters matching the property template key are used, and each one
		// yields exactly one Property, in the order found.
		List<PolicyActionParameter> propertyParameters = ConvertorHelper.getAllPolicyParametersByID(
				this.getPropertyTemplateKey(), parameters);

		for (PolicyActionParameter propertyParameter : propertyParameters) {
			// These reset for each property parameter; a key or value child that is missing leaves
			// its field null, and the Property is still added.
			String name = null;
			String value = null;
			for (PolicyActionParameter property : propertyParameter.getParameters()) {
				// When several children match the same key, the last one read wins, and only the
				// first value of each is taken.
				if (this.getPropertyKeyTemplateKey().equals(property.getTemplateKey())) {
					name = property.getValues().get(0);
				} else if (this.getPropertyValueTemplateKey().equals(property.getTemplateKey())) {
					value = property.getValues().get(0);
				}
			}
			// For example, for HTTP headers, children headerKey=A and headerValue=B give
			// Property(A, B), written as a header element with name="A" and value="B".
			properties.add(new Property(name, value));
		}
		return properties;
	}

	/**
	 * Serializes as the list element, writing each Property as a child under the property element
	 * name in the order collected.
	 */
	protected class Properties extends GatewayADBBean {
		private static final long serialVersionUID = 1L;

		List<Property> properties;

		Properties(List<Property> properties) {
			super();
			this.properties = properties;
		}

		@Override
		public QName getQName() {
			return new QName("http://ws.apache.org/ns/synapse", getPropertyListElementName());
		}

		@Override
		public Object[] getElementPropertyList() {
			ArrayList propertyList = new ArrayList();
			// Each entry is a QName followed by the bean written under it.
			for (Property property : properties) {
				propertyList.add(new QName("http://ws.apache.org/ns/synapse", getPropertyElementName()));
				propertyList.add(property);
			}
			return propertyList.toArray();
		}

		@Override
		public Object[] getElementAttributePropertyList() {
			return null;
		}

	}

	/**
	 * Serializes as one property element with no children, whose key and value become attributes;
	 * a null key or value is passed to createOMAttribute unchanged.
	 */
	protected class Property extends GatewayADBBean {
		private static final long serialVersionUID = 1L;

		String propertyKey;
		String propertyValue;

		Property(String propertyKey, String propertyValue) {
			this.propertyKey = propertyKey;
			this.propertyValue = propertyValue;
		}

		@Override
		public QName getQName() {
			return new QName("http://ws.apache.org/ns/synapse",
					getPropertyElementName());
		}

		@Override
		public Object[] getElementPropertyList() {
			return null;
		}

		@Override
		public Object[] getElementAttributePropertyList() {
			ArrayList attributePropertyList = new ArrayList();
			// Attribute entries come in pairs, an OM_ATTRIBUTE_KEY marker followed by the
			// attribute it announces.
			attributePropertyList.add(Constants.OM_ATTRIBUTE_KEY);
			attributePropertyList.add(createOMAttribute(getKeyAttributeName(),
					propertyKey));
			attributePropertyList.add(Constants.OM_ATTRIBUTE_KEY);
			attributePropertyList.add(createOMAttribute(getValueAttributeName(),
					propertyValue));
			return attributePropertyList.toArray();
		}
	}
}
