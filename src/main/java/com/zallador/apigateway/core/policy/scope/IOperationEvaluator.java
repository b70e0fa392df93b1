package com.zallador.apigateway.core.policy.scope;

import com.zallador.apigateway.api.model.policy.scope.Attribute;

/**
 * The IOperationEvaluator interface is used to define the evaluation of an
 * attribute when certain operation is applied.
 *
 */
public interface IOperationEvaluator {

	/**
	 * Evaluate operation.
	 *
	 * @param attribute  the attribute
	 * @param fieldValue the field value
	 * @return true, if successful
	 */
	boolean evaluateOperation(Attribute attribute, IAttributeEvaluator fieldValue);

}
