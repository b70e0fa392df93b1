package com.zallador.apigateway.core.policy.scope.attribute;

import com.zallador.apigateway.api.model.GatewayAPI;
import com.zallador.apigateway.api.model.policy.scope.Attribute;
import com.zallador.apigateway.core.policy.scope.filter.BaseAttributeEvaluator;

/**
 * Class for evaluating APIVersion attribute.
 *
 */
public class APIVersionEvaluator extends BaseAttributeEvaluator<String> {

	/**
	 * Creates an APIVersionEvaluator without a value source.
	 */
	public APIVersionEvaluator() {
		super();
	}

	/**
	 * Constructor for APIVersionEvaluator.
	 * 
	 * @param gatewayAPI the gatewayAPI
	 */
	public APIVersionEvaluator(GatewayAPI gatewayAPI) {
		// gatewayAPI is bound here, so a null API fails at construction. The version itself is
		// read each time the value is requested.
		super(gatewayAPI::getApiVersion);
	}

	/**
	 * Versions keep equality and the comparison operators from the base class. The substring
	 * operators throw UnsupportedOperationException.
	 */
	@Override
	public boolean contains(Attribute attribute) {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean startsWith(Attribute attribute) {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean endsWith(Attribute attribute) {
		throw new UnsupportedOperationException();
	}
}
