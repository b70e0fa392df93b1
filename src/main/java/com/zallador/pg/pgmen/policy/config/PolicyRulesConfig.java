/*
 * Holds a policy's rule list. The list decides whether evaluation must wait for the interval end.
 * Two rule lists are equal when they have the same length and the same distinct rules, in any
 * order.
 */
package com.zallador.pg.pgmen.policy.config;

import com.google.common.collect.FluentIterable;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class PolicyRulesConfig
  implements Serializable
{
	private static final long serialVersionUID = 1L;

	protected List<PolicyRuleConfig> _ruleList = null;
	
	public PolicyRulesConfig()
	{
		_ruleList = new ArrayList<PolicyRuleConfig>();
	}
	
	public List<PolicyRuleConfig> getRuleList() 
	{
		return _ruleList;
	}
	
	public void setRuleList(List<PolicyRuleConfig> ruleList) 
	{
		_ruleList = ruleList;
	}
	
	public void addRule(PolicyRuleConfig rule)
	{
	  _ruleList.add(rule);
	}
	
	/**
	 * Count readings (fault, success, request) can be judged per event. Any other reading forces
	 * interval-end evaluation. For example, [REQUESTCOUNT, FAULTCOUNT] gives false, and adding any
	 * other reading gives true. An empty list gives false.
	 */
	public boolean mustEvaluateAtIntervalEnd()
	{
	  boolean evalAtIntervalEnd = false;
	  for (PolicyRuleConfig ruleConfig : _ruleList)
        {
          // A rule with a null reading passes all three checks and counts as a non-count reading.
          if ((ruleConfig.getReading() != ReadingType.FAULTCOUNT && ruleConfig.getReading() != ReadingType.SUCCESSCOUNT)
              && ruleConfig.getReading() != ReadingType.REQUESTCOUNT)
          {
              evalAtIntervalEnd = true;
              break;
          }
        }
	  return evalAtIntervalEnd;
	}

  @Override
  public boolean equals(Object o) {
    if (o instanceof PolicyRulesConfig) {
      PolicyRulesConfig other = (PolicyRulesConfig)o;
      // Size is checked first, so [a, a, b] and [a, b, b] match but [a, b] and [a, b, b] do not.
      // The lists must hold no null rules, since Guava's immutable sets reject nulls.
      if (other.getRuleList().size() == getRuleList().size()) {
        ImmutableSet<PolicyRuleConfig> otherRuleConfigs = FluentIterable.from(other.getRuleList()).toSet();
        ImmutableSet<PolicyRuleConfig> thisRuleConfigs = FluentIterable.from(getRuleList()).toSet();
        return Sets.symmetricDifference(otherRuleConfigs, thisRuleConfigs).isEmpty();
      }
    }

    return false;
  }

  @Override
  public int hashCode() {
    // Equal lists always have the same size, so hashing by size agrees with equals.
    return getRuleList().size();
  }
}
