/*
 * Configures a performance data policy scoped by collection key and evaluated only at interval
 * ends. Its alert config cannot be set from outside. It is built on first read from the interval
 * given to the constructor.
 */
package com.zallador.pg.pgmen.policy.config;

import com.zallador.pg.pgmen.AlertedPolicyInfo;
import com.zallador.pg.pgmen.EventPolicyInfo;
import com.zallador.pg.pgmen.PolicyScope;
import com.zallador.pg.pgmen.PolicyType;
import com.zallador.pg.pgmen.events.EventType;

import java.io.Serializable;

public class PerformancePolicyInfo extends EventPolicyInfo implements Serializable, AlertedPolicyInfo {
	protected AlertConfig _alertCfg = null;
	protected int alertInterval = 3;
	private static final long serialVersionUID = 1L;

	public PerformancePolicyInfo(String policyName,
			String serviceName, PolicyType policyType,int alertInterval) {
		super(policyName,serviceName, policyType);
		this.alertInterval = alertInterval;
		setScope(PolicyScope.CollectionKey);
	}

	@Override
	public boolean evaluatePolicyImmediately() {
		return false;
	}

  @Override
  public void setAlertConfig(AlertConfig config) {
      // Always throws, so the alert settings can come only from getAlertConfig's built-in
      // defaults.
      throw new UnsupportedOperationException();
  }

  @Override
  public AlertConfig getAlertConfig() {
	  // Built once and then cached. For example, an interval of 5 gives a config that alerts once
	  // after 5, with an empty message.
	  if(_alertCfg==null) {
		  _alertCfg = new AlertConfig();
		  _alertCfg.setInterval(alertInterval);
		  _alertCfg.setFrequency(AlertFrequencyType.ONCE);
		  _alertCfg.setAlertMessage("");
	  }
      return _alertCfg;
  }
	
	@Override
	public boolean isEventTypeSupported(EventType eventType) {
		return eventType == EventType.PerformanceData;
	}
}
