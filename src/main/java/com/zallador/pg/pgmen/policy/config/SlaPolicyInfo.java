/*
 * Configures an SLA policy with a consumer list, an alert, rules and a rejection code, and accepts
 * only Monitor events. The rules decide whether each event is evaluated as it arrives or at
 * interval end. Equality builds on the superclass check and adds the alert, rules, rejection code
 * and consumers. Consumers are compared without regard to order.
 */
package com.zallador.pg.pgmen.policy.config;

import com.google.common.collect.FluentIterable;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;
import com.zallador.pg.pgmen.AlertedPolicyInfo;
import com.zallador.pg.pgmen.ConditionalPolicyInfo;
import com.zallador.pg.pgmen.PolicyType;
import com.zallador.pg.pgmen.RawEventPolicyInfo;
import com.zallador.pg.pgmen.events.EventType;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class SlaPolicyInfo extends RawEventPolicyInfo 
		implements Serializable, ConditionalPolicyInfo, AlertedPolicyInfo {
	private static final long serialVersionUID = 1L;
	/**
	 * Starts as an empty list, so the consumer comparison works before any consumers are set.
	 */
	protected List<String> _consumers = new ArrayList<String>();
	
	protected AlertConfig _alert = null;
	protected PolicyRulesConfig _rules = null;
	protected String _rejectionCode = null;
	
	public SlaPolicyInfo(String name, PolicyType policyType) {
		super(name,policyType);
	}
	
	public List<String> getConsumers() {
		return _consumers;
	}
	
	public void setConsumers(List<String> consumers) {
		_consumers = consumers;
	}
	
	@Override
	public AlertConfig getAlertConfig() {
		return _alert;
	}
	
	@Override
	public void setAlertConfig(AlertConfig alert) {
		_alert = alert;
	}
	
	@Override
	public PolicyRulesConfig getRules() {
		return _rules;
	}
	
	@Override
	public void setRules(PolicyRulesConfig rules) {
		_rules = rules;
	}
	
	@Override
	public String getRejectionCode() {
		return _rejectionCode;
	}
	
	@Override
	public void setRejectionCode(String code) {
		_rejectionCode = code;
	}

	@Override
	public void setApiId(String apiId) {
		// Writes the inherited field directly.
		_apiId = apiId;
	}

	@Override
	public void setApiName(String serviceDisplayName) {
		_apiName = serviceDisplayName;
	}

	@Override
	public boolean evaluatePolicyImmediately() {
		// Rules must be set first. The result is true only when every rule reads a fault, success
		// or request count.
		return !getRules().mustEvaluateAtIntervalEnd();
	}

	@Override
	public boolean isEventTypeSupported(EventType eventType) {
		return eventType == EventType.Monitor;
	}

	@Override
	public boolean equals(Object o) {
		if (o instanceof SlaPolicyInfo) {
			SlaPolicyInfo other = (SlaPolicyInfo) o;
			// The alert config, rules and rejection code of this policy are dereferenced here and
			// must be non-null. The other policy's values may be null, and then the comparison is
			// false.
			return super.equals(o)
					&& getAlertConfig().equals(other.getAlertConfig())
					&& getRules().equals(other.getRules())
					&& getRejectionCode().equals(other.getRejectionCode())
					&& isConsumerMatching(_consumers, other.getConsumers());
		}
		return false;
	}

	@Override
	public int hashCode() {
		// Uses only the alert config, which equals also compares, so equal policies hash alike.
		// The alert config must be set.
		return getAlertConfig().hashCode();
	}

	/**
	 * Order is ignored. Lists of equal length match when both hold the same distinct entries,
	 * e.g. [x, x, y] matches [x, y, y].
	 */
	private boolean isConsumerMatching(List<String> thisConsumers, List<String> other) {
		if (thisConsumers.size() == other.size()) {
			ImmutableSet<String> thisSet = FluentIterable.from(thisConsumers)
					.toSet();
			ImmutableSet<String> otherSet = FluentIterable.from(other).toSet();
			return thisSet.equals(otherSet);
		}
		return false;
	}
}
