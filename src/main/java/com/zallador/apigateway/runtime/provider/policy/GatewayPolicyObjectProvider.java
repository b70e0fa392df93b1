/*
 * Resolves policies and policy actions by id along two separate paths. The two persistence methods
 * fetch the entity from the gateway persistence handler for the matching entity type, while the
 * two cache methods ask the "policyManager" bean for what it currently holds. Nothing is kept
 * between calls: each call looks up its handler or bean again.
 */
package com.zallador.apigateway.runtime.provider.policy;

import com.zallador.apigateway.api.model.GatewayEntityType;
import com.zallador.apigateway.api.model.policy.Policy;
import com.zallador.apigateway.api.model.policy.PolicyAction;
import com.zallador.apigateway.persistence.PersistenceHandler;
import com.zallador.pg.config.ConfigProvider;
import com.zallador.pg.persistence.PersistenceHandlerUtil;
import com.zallador.pg.policy.IPolicyManager;
import com.zallador.pg.policy.PolicyObjectProvider;

/**
 * Policy Object provider class to retrieve the policy and policy actions stored
 * in the persistence or held by the policy manager
 * 
 */
public class GatewayPolicyObjectProvider implements PolicyObjectProvider {

	public PolicyAction getPolicyActionFromPersistence(final String policyActionId) {

		// The handler returned for POLICY_ACTIONS is used as one keyed by String id holding
		// PolicyAction values, and the POLICIES handler below is used the same way for Policy.
		final PersistenceHandler.GatewayPersistenceHandler<String, PolicyAction> cache =
		        PersistenceHandlerUtil.getPersistenceHandler(GatewayEntityType.POLICY_ACTIONS);
		return cache.getEntity(policyActionId);
	}

	public Policy getPolicyFromPersistence(final String policyID) {

		final PersistenceHandler.GatewayPersistenceHandler<String, Policy> cache =
		        PersistenceHandlerUtil.getPersistenceHandler(GatewayEntityType.POLICIES);
		return cache.getEntity(policyID);
	}

	@Override
	public Policy getPolicyFromCache(final String policyID) {

		// The bean is fetched on every call, so whichever policyManager bean is registered at call
		// time answers the lookup.
		final IPolicyManager policyManager = (IPolicyManager)ConfigProvider.getInstance().getBeanProvider().getBean("policyManager");
		return policyManager.getPolicy(policyID);
	}

	@Override
	public PolicyAction getPolicyActionFromCache(final String policyActionID) {

		final IPolicyManager policyManager = (IPolicyManager)ConfigProvider.getInstance().getBeanProvider().getBean("policyManager");
		return policyManager.getPolicyAction(policyActionID);
	}
}
