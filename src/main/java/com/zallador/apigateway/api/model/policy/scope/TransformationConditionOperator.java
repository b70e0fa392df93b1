package com.zallador.apigateway.api.model.policy.scope;

/**
 * The operation used for transition conditions.
 */
public enum TransformationConditionOperator {

	/**
	 * Constants are lowercase, so name() and valueOf() use exactly these spellings.
	 */
	equals, equalsIgnoreCase, notEquals, notEqualsIgnoreCase, contains, notContains, exists, notExists, range, greaterThan, lesserThan
}
