/*
 * A Rule that names the teams to assign. Its constructor sets the inherited ruleType to
 * "teamAssignmentRule" so that Jackson's type id matches this class.
 */
package com.zallador.apigateway.api.model.rule;

import com.fasterxml.jackson.annotation.JsonInclude;

import io.swagger.annotations.ApiModelProperty;

import java.util.List;

@JsonInclude(value = JsonInclude.Include.NON_NULL)
public class TeamAssignmentRule extends Rule {

	private static final long serialVersionUID = -6950437761727329980L;

	@ApiModelProperty(value = "List of teams to be assigned, if conditions of rule expression is met", name = "teamsAssigned")
	private List<String> teamsAssigned;

	/**
	 * Without this, ruleType would stay null and be left out of the JSON, and the rule could not
	 * be read back as this subtype.
	 */
	public TeamAssignmentRule() {
		super.ruleType = RuleType.teamAssignmentRule.toString();
	}

	/**
	 * Returns the stored list itself, which may be null.
	 */
	public List<String> getTeamsAssigned() {
		return teamsAssigned;
	}

	public void setTeamsAssigned(List<String> teamsAssigned) {
		this.teamsAssigned = teamsAssigned;
	}

}
