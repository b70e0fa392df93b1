/*
 * Wraps a single PolicyAction in an object with a policyAction property, using a plain setter and
 * getter.
 */
package com.zallador.apigateway.api.model.swaggerDoc;

import com.zallador.apigateway.api.model.policy.PolicyAction;

public class PolicyActionWrapper {
	
	private PolicyAction policyAction;

	public void setPolicyAction(PolicyAction policyAction) {
		this.policyAction = policyAction;
	}

	public PolicyAction getPolicyAction() {
		return policyAction;
	}
}
