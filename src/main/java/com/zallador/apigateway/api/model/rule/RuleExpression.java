/*
 * Serializable holder for one rule condition as three plain strings; null fields are left out of
 * JSON output.
 */
package com.zallador.apigateway.api.model.rule;

import com.fasterxml.jackson.annotation.JsonInclude;
import java.io.Serializable;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class RuleExpression implements Serializable {
	private String attributeName;
	/**
	 * The operator is free text, and nothing here checks it against a known set, so the evaluating
	 * code decides what each value means.
	 */
	private String operator;
	private String attributeValue;

	private static final long serialVersionUID = 1L;

	/**
	 * One condition of a rule: attribute, operator (e.g. "equals", "contains", "startsWith",
	 * "endsWith") and the value to match.
	 */

	public String getAttributeName() {
		return attributeName;
	}

	public void setAttributeName(String attributeName) {
		this.attributeName = attributeName;
	}

	public String getOperator() {
		return operator;
	}

	public void setOperator(String operator) {
		this.operator = operator;
	}

	public String getAttributeValue() {
		return attributeValue;
	}

	public void setAttributeValue(String attributeValue) {
		this.attributeValue = attributeValue;
	}
}
