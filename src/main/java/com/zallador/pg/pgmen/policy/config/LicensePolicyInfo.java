/*
 * Configures a policy that reacts only to license data events. The policy is scoped by collection
 * key and is never evaluated on each event as it arrives.
 */
package com.zallador.pg.pgmen.policy.config;

import com.zallador.pg.pgmen.EventPolicyInfo;
import com.zallador.pg.pgmen.PolicyScope;
import com.zallador.pg.pgmen.PolicyType;
import com.zallador.pg.pgmen.events.EventType;

import java.io.Serializable;

public class LicensePolicyInfo extends EventPolicyInfo implements Serializable {
	protected AlertConfig _alertCfg = null;
	private static final long serialVersionUID = 1L;

	public LicensePolicyInfo(String policyName,
			String serviceName, PolicyType policyType) {
		super(policyName,serviceName, policyType);
		// The scope is fixed at construction; a later setScope call can still change it.
		setScope(PolicyScope.CollectionKey);
	}

	@Override
	public boolean evaluatePolicyImmediately() {
		return false;
	}

	@Override
	public boolean isEventTypeSupported(EventType eventType) {
		return eventType == EventType.LicenseData;
	}
}
