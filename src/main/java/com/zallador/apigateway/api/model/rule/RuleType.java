/*
 * Lists the known rule type names. The JSON name and toString both give the same string, which is
 * used as a rule's ruleType. There is one constant.
 */
package com.zallador.apigateway.api.model.rule;

import com.fasterxml.jackson.annotation.JsonProperty;

public enum RuleType {

	@JsonProperty("teamAssignmentRule")
	teamAssignmentRule("teamAssignmentRule");

	private final String ruleType;

	RuleType(String ruleType) {
		this.ruleType = ruleType;
	}

	@Override
	public String toString() {
		return ruleType;
	}

}
