/*
 * Abstract base for gateway rules that are stored as documents. A rule has a name, expressions
 * joined by a logical operator, an owner and an active flag. Jackson picks the concrete class from
 * the ruleType value; only "teamAssignmentRule", which maps to TeamAssignmentRule, is registered.
 * accept passes the rule to a ModelVisitor. The output hooks return null here, and a subclass may
 * override them.
 */
package com.zallador.apigateway.api.model.rule;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.zallador.apigateway.api.model.GatewayEntity;
import com.zallador.apigateway.api.model.ModelAcceptVisitor;
import com.zallador.apigateway.api.model.ModelVisitor;
import com.zallador.apigateway.api.model.annotation.Document;
import com.zallador.apigateway.api.model.annotation.Id;

import io.swagger.annotations.ApiModelProperty;

import java.io.Serializable;
import java.util.List;

@JsonInclude(value = JsonInclude.Include.NON_NULL)
@Document(indexName = "gateway_{0}", typeName = Rule.RULE_ID)
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.EXISTING_PROPERTY, property = "ruleType")
@JsonSubTypes({ @JsonSubTypes.Type(value = TeamAssignmentRule.class, name = "teamAssignmentRule") })
public abstract class Rule implements ModelAcceptVisitor<ModelVisitor>, GatewayEntity, Serializable {

	private static final long serialVersionUID = -322840961658771174L;

	public static final String RULE_ID = "rule";

	// Marks id as the document identifier. getEntityId returns the same value.
	@Id
	@ApiModelProperty(value = "A unique ID for the rule", name = "id")
	protected String id;

	@ApiModelProperty(value = "Type of the rule", allowableValues = "teamAssignmentRule", name = "ruleType")
	protected String ruleType;

	@ApiModelProperty(value = "Rule name", name = "name")
	protected String name;

	@ApiModelProperty(value = "Rule Description", name = "description")
	protected String description;

	@ApiModelProperty(value = "Context(s) of the attribute used in rule expression", name = "attributeContexts")
	protected List<String> attributeContexts;

	// Plain text. AND and OR are expected, but nothing here checks the value.
	@ApiModelProperty(value = "Logical operator (AND / OR) that should be used to evaluate Rule expression", name = "ruleLogicalOperator")
	protected String ruleLogicalOperator;

	@ApiModelProperty(value = "Rule condition is defined using ruleExpressions", name = "ruleExpressions")
	protected List<RuleExpression> ruleExpressions;

	@ApiModelProperty(value = "Owner of this rule asset", name = "owner")
	protected String owner;

	// A primitive, so a rule is inactive (false) unless set otherwise.
	@ApiModelProperty(value = "This rule is active", name = "active")
	protected boolean active;

	// Calls visit with this typed as Rule, so the visitor's Rule overload is chosen even for a
	// subclass. Exceptions from the visitor pass through.
	@Override
	public void accept(ModelVisitor v) throws Exception {
		v.visit(this);
	}

	// Kept out of the JSON, which already carries id.
	@JsonIgnore
	public String getEntityId() {
		return id;
	}

	// Default result when the rule succeeds: null, since this class defines no output.
	@JsonIgnore
	public Object getRuleOutputOnSuccess() {
		return null;
	}

	@JsonIgnore
	public Object getRuleOutputOnFailure() {
		return null;
	}

	// Takes the output gathered so far. This default ignores it and returns null, as does the
	// failure version below.
	@JsonIgnore
	public Object combineRuleOutputOnSuccess(Object currRuleOutput) {
		return null;
	}

	@JsonIgnore
	public Object combineRuleOutputOnFailure(Object currRuleOutput) {
		return null;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getRuleType() {
		return ruleType;
	}

	public void setRuleType(String ruleType) {
		this.ruleType = ruleType;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public List<String> getAttributeContexts() {
		return attributeContexts;
	}

	public void setAttributeContexts(List<String> attributeContexts) {
		this.attributeContexts = attributeContexts;
	}

	public String getRuleLogicalOperator() {
		return ruleLogicalOperator;
	}

	public void setRuleLogicalOperator(String ruleLogicalOperator) {
		this.ruleLogicalOperator = ruleLogicalOperator;
	}

	public List<RuleExpression> getRuleExpressions() {
		return ruleExpressions;
	}

	public void setRuleExpressions(List<RuleExpression> ruleExpressions) {
		this.ruleExpressions = ruleExpressions;
	}

	public String getOwner() {
		return owner;
	}

	public void setOwner(String owner) {
		this.owner = owner;
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

}
