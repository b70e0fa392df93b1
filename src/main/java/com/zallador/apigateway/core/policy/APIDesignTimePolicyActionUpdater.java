package com.zallador.apigateway.core.policy;

import com.zallador.apigateway.api.model.GatewayAPI;
import com.zallador.pg.api.IAPIDesigntimePolicyActionUpdater;

/**
 * Updates the design-time policy action details of an API.
 */
public class APIDesignTimePolicyActionUpdater implements IAPIDesigntimePolicyActionUpdater {

	/* (non-Javadoc)
	 * @see com.zallador.pg.api.IAPIDesigntimePolicyActionUpdater#updateAPIDesignTimePolicyAction(com.zallador.apigateway.api.model.GatewayAPI)
	 */
	@Override
	public void updateAPIDesignTimePolicyAction(GatewayAPI apiObject) throws Exception {
		// Delegates to GlobalPolicyUtils; any exception it throws reaches the caller unchanged.
		GlobalPolicyUtils.updateAPIDesignTimePolicyActions(apiObject);
	}

}
