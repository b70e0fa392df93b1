package com.zallador.apigateway.core.policy.scope.attribute;

import com.zallador.apigateway.api.model.GatewayAPI;
import com.zallador.apigateway.api.model.policy.scope.Attribute;
import com.zallador.apigateway.core.policy.scope.filter.BaseAttributeEvaluator;

/**
 * Class for evaluating APIName attribute.
 *
 */
public class APINameEvaluator extends BaseAttributeEvaluator<String> {

	/**
	 * Creates an APINameEvaluator without a value source.
	 */
	public APINameEvaluator() {
        super();
    }

    /**
     * Constructor for APINameEvaluator.
     * 
     * @param gatewayAPI the gatewayAPI
     */
    public APINameEvaluator(GatewayAPI gatewayAPI) {
        // gatewayAPI is bound here, so a null API fails at construction. The name itself is read
        // each time the value is requested.
        super(gatewayAPI::getApiName);
    }

    /**
     * Ordering does not apply to names, so both comparison operators throw instead of returning
     * false.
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
