/*
 * Supplies the names that make the shared transport-properties converter emit JMS properties: a
 * jms-properties root, a properties list and property elements. The entries come from jmsProperty
 * parameters whose children are keyed jmsPropertyKey and jmsPropertyValue.
 */
package com.zallador.apigateway.runtime.provider.factory.convertors;

public class JMSPropertiesPolicyActionConveter extends TransportPropertiesPolicyActionConveter {

	private static final String IDENTIFIER = "jmsProperties";

	@Override
	public String getIdentifier() {
		return IDENTIFIER;
	}

	@Override
	protected String getPropertyRootElementName() {
		return "jms-properties";
	}

	@Override
	protected String getPropertyListElementName() {
		return "properties";
	}

	@Override
	protected String getPropertyElementName() {
		return "property";
	}

	@Override
	protected String getPropertyTemplateKey() {
		return "jmsProperty";
	}

	@Override
	protected String getPropertyKeyTemplateKey() {
		return "jmsPropertyKey";
	}

	@Override
	protected String getPropertyValueTemplateKey() {
		return "jmsPropertyValue";
	}
}
