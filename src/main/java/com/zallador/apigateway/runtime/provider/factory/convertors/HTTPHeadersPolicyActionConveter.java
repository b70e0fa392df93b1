/*
 * Supplies the names that make the shared transport-properties converter emit custom HTTP headers:
 * an http-headers root, a headers list and header elements. The entries come from header
 * parameters whose children are keyed headerKey and headerValue.
 */
package com.zallador.apigateway.runtime.provider.factory.convertors;

public class HTTPHeadersPolicyActionConveter extends TransportPropertiesPolicyActionConveter{
	private static final String IDENTIFIER = "customHttpHeaders";

	@Override
	public String getIdentifier() {
		return IDENTIFIER;
	}

	@Override
	protected String getPropertyRootElementName() {
		return "http-headers";
	}

	@Override
	protected String getPropertyListElementName() {
		return "headers";
	}

	@Override
	protected String getPropertyElementName() {
		return "header";
	}

	@Override
	protected String getPropertyTemplateKey() {
		return "header";
	}

	@Override
	protected String getPropertyKeyTemplateKey() {
		return "headerKey";
	}

	@Override
	protected String getPropertyValueTemplateKey() {
		return "headerValue";
	}

}
