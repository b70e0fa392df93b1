/*
 * Two ways to join rule conditions, AND or OR.
 */
package com.zallador.apigateway.api.model.rule;

public enum RuleLogicalOperator {
	AND, OR
}
