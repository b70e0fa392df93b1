/*
 * Keys a rule by its rule type as a single-element list. A null rule, or a type that is null,
 * empty or whitespace only, gives an empty list.
 */
package com.zallador.apigateway.core.team;

import com.zallador.apigateway.api.model.cache.Mapper;
import com.zallador.apigateway.api.model.rule.Rule;

import java.util.Collection;
import java.util.Collections;

import org.apache.commons.lang.StringUtils;

public class RuleTypeToRuleMapper implements Mapper<Rule> {
	@Override 
	public Collection<String> index(Rule rule) {
		if(rule == null || StringUtils.isBlank(rule.getRuleType())) return Collections.emptyList();
		return Collections.singletonList(rule.getRuleType());
	}
}
