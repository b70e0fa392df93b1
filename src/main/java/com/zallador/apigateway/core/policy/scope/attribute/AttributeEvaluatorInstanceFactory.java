package com.zallador.apigateway.core.policy.scope.attribute;

import com.zallador.apigateway.api.model.GatewayAPI;
import com.zallador.apigateway.api.model.ServiceType;
import com.zallador.apigateway.api.model.policy.scope.Attribute;
import com.zallador.apigateway.api.model.policy.scope.Operator;
import com.zallador.apigateway.api.model.rest.MethodType;
import com.zallador.apigateway.core.policy.scope.IOperationEvaluator;
import com.zallador.apigateway.core.policy.scope.filter.BaseAttributeEvaluator;
import com.zallador.apigateway.core.policy.scope.filter.BaseHttpMethodEvaluator;
import com.zallador.apigateway.core.policy.scope.operation.ContainsOperator;
import com.zallador.apigateway.core.policy.scope.operation.EndsWithOperator;
import com.zallador.apigateway.core.policy.scope.operation.EqualsOperator;
import com.zallador.apigateway.core.policy.scope.operation.GreaterThanOperator;
import com.zallador.apigateway.core.policy.scope.operation.LessThanOperator;
import com.zallador.apigateway.core.policy.scope.operation.NotContainsOperator;
import com.zallador.apigateway.core.policy.scope.operation.NotEqualsOperator;
import com.zallador.apigateway.core.policy.scope.operation.NotStartsWithOperator;
import com.zallador.apigateway.core.policy.scope.operation.StartsWithOperator;

/**
 * A factory for creating AttributeEvaluatorInstance objects.
 *
 */
public class AttributeEvaluatorInstanceFactory {

	/**
	 * Gets the {@link BaseAttributeEvaluator}.
	 *
	 * @param attribute the attribute
	 * @return the attribute evaluator
	 */
	@SuppressWarnings("rawtypes")
	public static BaseAttributeEvaluator getAttributeEvaluator(Attribute attribute) {
		// Attribute names not listed return null, so callers must check the result. A null
		// attribute name throws NullPointerException from the enum switch.
		switch (attribute.getAttributeName()) {
			case API_NAME:
				return new APINameEvaluator();
			case API_DESCRIPTION:
				return new APIDescriptionEvaluator();
			case API_VERSION:
				return new APIVersionEvaluator();
			case API_TAG:
				return new TagsAttributeEvaluator();
			default:

		}

		return null;
	}

	/**
	 * Gets the attribute evaluator.
	 *
	 * @param attribute  the attribute
	 * @param gatewayApi the gateway api
	 * @return the attribute evaluator
	 */
	@SuppressWarnings("rawtypes")
	public static BaseAttributeEvaluator getAttributeEvaluator(Attribute attribute, GatewayAPI gatewayApi) {
		// This has the same mapping as the method above, but each evaluator reads its value from
		// gatewayApi. Keep both switches in step when adding an attribute.
		switch (attribute.getAttributeName()) {
			case API_NAME:
				return new APINameEvaluator(gatewayApi);
			case API_DESCRIPTION:
				return new APIDescriptionEvaluator(gatewayApi);
			case API_VERSION:
				return new APIVersionEvaluator(gatewayApi);
			case API_TAG:
				return new TagsAttributeEvaluator(gatewayApi);

			default:

		}
		return null;
	}

	/**
	 * Gets the operation evaluator.
	 *
	 * @param operator the operator
	 * @return the operation evaluator
	 */
	public static IOperationEvaluator getOperationEvaluator(Operator operator) {
		// Operators not listed return null, and a null operator throws NullPointerException.
		// Evaluators come from getInstance() rather than being created for each call.
		switch (operator) {
			case CONTAINS:
				return ContainsOperator.getInstance();
			case NOT_CONTAINS:
				return NotContainsOperator.getInstance();
			case ENDS_WITH:
				return EndsWithOperator.getInstance();
			case EQUALS:
				return EqualsOperator.getInstance();
			case LESS_THAN:
				return LessThanOperator.getInstance();
			case GREATER_THAN:
				return GreaterThanOperator.getInstance();
			case NOT_EQUALS:
				return NotEqualsOperator.getInstance();
			case STARTS_WITH:
				return StartsWithOperator.getInstance();
			case NOT_STARTS_WITH:
				return NotStartsWithOperator.getInstance();
			default:

		}
		return null;
	}

	/**
	 * Method to get instance of HTTPMethodEvaluator based on service type and
	 * method type. For REST services a method specific evaluator is returned. For
	 * SOAP and ODATA services no exception is thrown; instead a base evaluator is
	 * returned. Other service types yield null.
	 *
	 * @param serviceType the service type
	 * @param method      the method
	 * @return the http method evaluator
	 */
	public static BaseHttpMethodEvaluator getHttpMethodEvaluator(ServiceType serviceType, MethodType method) {
		// REST gets an evaluator for each method. SOAP and ODATA fall through to the generic
		// switch below. Any other service type returns null at once.
		switch (serviceType) {
			case REST:
				switch (method) {
					case GET:
						return new RESTGetMethodEvaluator();
					case PUT:
						return new RESTPutMethodEvaluator();
					case POST:
						return new RESTPostMethodEvaluator();
					case PATCH:
						return new RESTPatchMethodEvaluator();
					case DELETE:
						return new RESTDeleteMethodEvaluator();
					default:
						break;
				}
				// A REST method outside the five verbs also reaches the switch below and ends up
				// with null there.
				break;
			case SOAP:
			case ODATA:
				break;
			default:
				return null;
		}

		// This is reached for SOAP, ODATA and unmatched REST methods. The five verbs get a plain
		// BaseHttpMethodEvaluator and anything else gets null.
		switch (method) {
			case GET:
			case PUT:
			case POST:
			case PATCH:
			case DELETE:
				return new BaseHttpMethodEvaluator();
			default:
				break;
		}

		return null;
	}
}
