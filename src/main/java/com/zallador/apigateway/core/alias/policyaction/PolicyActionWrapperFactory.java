/*
 * Creates a fresh PolicyActionWrapper on each call and returns it as an IPolicyActionWrapper.
 * Nothing is cached, so each wrapper builds its own parameter copy and alias list.
 */
package com.zallador.apigateway.core.alias.policyaction;

import com.zallador.apigateway.api.model.policy.PolicyAction;
import com.zallador.pg.alias.policyAction.IPolicyActionWrapper;
import com.zallador.pg.alias.policyAction.IPolicyActionWrapperFactory;

public class PolicyActionWrapperFactory implements IPolicyActionWrapperFactory {

	public IPolicyActionWrapper getInstance(PolicyAction policyAction) {
		return new PolicyActionWrapper(policyAction);
	}

}
