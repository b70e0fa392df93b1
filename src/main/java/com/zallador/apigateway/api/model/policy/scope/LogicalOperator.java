package com.zallador.apigateway.api.model.policy.scope;

/**
 * This the operator that needs to be used at scope level
 * i.e. logical connector of the scope, Operation needs to be performed
 * on the scope conditions
 * For now only AND and OR
 * 
 *
 */
public enum LogicalOperator {
	
	/**
	 * Scope joins its conditions with one of these. There is no negation.
	 */
	AND, OR;

}
