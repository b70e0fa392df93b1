package com.zallador.apigateway.core.policy.scope.attribute;

import com.zallador.apigateway.api.model.GatewayAPI;
import com.zallador.apigateway.api.model.policy.scope.Attribute;
import com.zallador.apigateway.core.policy.scope.filter.BaseAttributeEvaluator;

/**
 * Class for evaluating the APIDescription attribute.
 *
 */
public class APIDescriptionEvaluator extends BaseAttributeEvaluator<String> {

	/**
	 * Creates an APIDescriptionEvaluator without a value source.
	 */
	public APIDescriptionEvaluator() {
		super();
	}

	/**
	 * Constructor for APIDescriptionEvaluator.
	 * 
	 * @param gatewayAPI the gatewayAPI
	 */
	public APIDescriptionEvaluator(GatewayAPI gatewayAPI) {
		// gatewayAPI is bound here, so a null API fails at construction. The description itself is
		// read each time the value is requested.
		super(gatewayAPI::getApiDescription);
	}

	/**
	 * Ordering does not apply to descriptions, so both comparison operators throw instead of
	 * returning false.
	 */
	@Override
	public boolean isGreaterThan(Attribute attribute) {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean isLessThan(Attribute attribute) {
		throw new UnsupportedOperationException();
	}
}
