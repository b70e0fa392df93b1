package com.zallador.apigateway.is.init.handler;

import com.zallador.apigateway.api.model.GatewayEntityType;
import com.zallador.apigateway.api.model.policy.Policy;
import com.zallador.apigateway.api.model.policy.PolicyAction;
import com.zallador.apigateway.api.model.policy.PolicyScope;
import com.zallador.apigateway.core.init.Initializer;
import com.zallador.apigateway.core.manager.PolicyManager;
import com.zallador.apigateway.persistence.PersistenceHandler;
import com.zallador.apigateway.persistence.query.GatewayQuery;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.persistence.PersistenceHandlerUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The Class Initializes Policy Actions, Policies and active Global Policies
 */
public class PolicyInitializer implements Initializer {

	private static final PGLoggingResources LOG_RES = new PGLoggingResources(PolicyInitializer.class,
																			 ILoggerProvider.LoggingFacility.GATEWAY_COMMONS);

	/**
	 * Registers initializers for {@link GatewayEntityType#POLICY_ACTIONS} and {@link GatewayEntityType#POLICIES}
	 * and activates the active global policies.
	 */
	@Override
	public void initialize() {
		final PolicyManager policyManager = (PolicyManager) BeanConfigUtil.getInstance().getBean("policyManager");
		
		// Initializer for policy actions
		PersistenceHandler.GatewayPersistenceHandler<String, PolicyAction> persistenceHandler = PersistenceHandlerUtil.getPersistenceHandler(GatewayEntityType.POLICY_ACTIONS);

		// This runs for each policy action the handler initializes.
		persistenceHandler.setInitializer(policyAction -> {

			// if Policy action is EG specific, then no need to create runtime policy action
			final boolean isEGPolicyAction = policyManager.isEGPolicyAction(policyAction);

			// EG-specific actions get no runtime policy action and no parent id.
			if (!isEGPolicyAction) {
				try {
					// The runtime action is created only when absent, so initializing again
					// creates no duplicates.
					if (policyManager.getRuntimePolicyManager().getRuntimePolicyAction(policyAction.getId()) == null) {
						policyManager.createRuntimePolicyAction(policyAction, false);
					}

					// The parent id is null when no policy enforces this action.
					String policyId = queryParentPolicyId(policyAction.getId());
					policyAction.setParentPolicyId(policyId);
				} catch (Exception e) {
					// Failures are logged per action, so the other actions still initialize.
					LOG_RES.logger().error("0002.0037", new Object[] { policyAction.getId()}, e);
				}
			}
		});

		// Initializer for policies
		PersistenceHandler.GatewayPersistenceHandler<String, Policy> policyPersistenceHandler = PersistenceHandlerUtil.getPersistenceHandler(GatewayEntityType.POLICIES);

		policyPersistenceHandler.setInitializer(policy -> {
			// if Policy is EG specific, then no need to create runtime policy
			final boolean isEGPolicy = policyManager.isEGPolicy(policy);

			if (!isEGPolicy) {
				try {
					// create runtime policy if it is not already created
					if (policyManager.getRuntimePolicyManager().getRuntimePolicy(policy.getId()) == null) {
						// The runtime policy is created only if it is missing, so a repeated
						// initialization leaves it unchanged.
						policyManager.createRuntimePolicy(policy, false, false, policy.isActive());
					}
				} catch (Exception e) {
					// A failed policy is logged and skipped, and the others continue.
					LOG_RES.logger().error("0002.0038", new Object[] { policy.getId() }, e);
				}
			}
		});

		// Activates the active global policies
		final Map<String, Object> globalPolicyFilter = new HashMap<>();
		globalPolicyFilter.put("policyScope", "global");

		for (Policy policy : policyManager.getPoliciesBasedOnRegex(null, globalPolicyFilter, 0, -1)) {
			// Scope and active state are checked again here, so the filter is not the only guard.
			if (PolicyScope.GLOBAL == policy.getPolicyScope() && policy.isActive()) {
				// Inactive policies never reach this call, so isActive is always true here.
				activateGlobalPolicy(policyManager, policy, policy.isActive());
			}
		}
	}


	/**
	 * Method to activate Global Policy
	 *
	 * @param policyManager {@link PolicyManager} instance
	 * @param policy The {@link Policy} gets activated
	 * @param isActive The value true or false.
	 */
	private static void activateGlobalPolicy(final PolicyManager policyManager, final Policy policy, final boolean isActive) {

		LOG_RES.logger().debug("0002.8887",  new Object[] { "********* Initializing global Policy -" + policy.getId() + "[" + policy.getNames() + "]" });
		if (isActive) {
			try {
				// check if runtime global policy is already created
				if (policyManager.getRuntimePolicyManager().getRuntimePolicy(policy.getId()) == null) {
					policyManager.createRuntimePolicy(policy, false, false, policy.isActive());
				}
				// Activation runs even when the runtime policy already existed.
				policyManager.activateGlobalPolicy(policy, isActive);
			} catch (Exception e) {
				// Errors are logged and do not stop startup.
				LOG_RES.logger().error("0003.0064", e);
			}
		}
	}

	/**
	 * Utility method to query parent policy id of a policy action using GatewayQuery.
	 * 
	 * @param policyActionId policy action id
	 * @return id of the policy which has given policy action as one of the enforcements, null if no policy exists for this action
	 */
	private static String queryParentPolicyId(String policyActionId) {
		// The query matches policies whose enforcements reference this action id.
		GatewayQuery.RootQuery<Policy> query = new GatewayQuery.RootQuery.RootQueryBuilder()
				.withQuery(new GatewayQuery.KeyValueQuery.KeyValueQueryBuilder(new GatewayQuery.EqualsQuery())
				.withValue(policyActionId)
				.withKey("policyEnforcements.enforcements.enforcementObjectId").build())
				.build();
		PersistenceHandler.GatewayPersistenceHandler<String, Policy> persistenceHandler = PersistenceHandlerUtil.getPersistenceHandler(GatewayEntityType.POLICIES);
		List<Policy> policies = persistenceHandler.getAllByQuery(query);
		if (policies.isEmpty()) {
			return null;
		}
		// When several policies reference the action, only the first result is used.
		return policies.get(0).getId();
	}

}
