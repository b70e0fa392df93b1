/*
 * Configures a monitor policy with rules, an alert and a rejection code. It accepts only Monitor
 * events. The rules decide whether each event is evaluated as it arrives or only at the end of an
 * interval.
 */
package com.zallador.pg.pgmen.policy.config;

import com.zallador.pg.pgmen.AlertedPolicyInfo;
import com.zallador.pg.pgmen.ConditionalPolicyInfo;
import com.zallador.pg.pgmen.PolicyType;
import com.zallador.pg.pgmen.RawEventPolicyInfo;
import com.zallador.pg.pgmen.events.EventType;

import java.io.Serializable;

public class MonitorPolicyInfo extends RawEventPolicyInfo implements Serializable, ConditionalPolicyInfo, AlertedPolicyInfo
{ 
	private static final long serialVersionUID = 1L;

	protected AlertConfig	_alert = null;
	protected PolicyRulesConfig _rules = null;
	protected String	_rejectionCode = null;
	
	public MonitorPolicyInfo(String policyName, PolicyType policyType)
	{
		super(policyName,policyType);
	}
 
	public PolicyRulesConfig getRules() 
	{
		return _rules;
	}
	
	public void setRules(PolicyRulesConfig rules) 
	{
		_rules = rules;
	}
	
	public AlertConfig getAlertConfig() 
	{
		return _alert;
	}
	
	public void setAlertConfig(AlertConfig alert) 
	{
		_alert = alert;
	}
	
	public String getRejectionCode()
	{
		return _rejectionCode;
	}
	
	public void setRejectionCode(String code)
	{
		_rejectionCode = code;
	}
	

	public boolean	evaluatePolicyImmediately()
	{
	  // Rules must be set first, as they are read without a null check. The result is true only
	  // when every rule reads a fault, success or request count.
	  boolean retVal = !getRules().mustEvaluateAtIntervalEnd();
	  return retVal;
	}
	
	public boolean isEventTypeSupported(EventType eventType)
	{ 
		return eventType == EventType.Monitor;
	}
}
