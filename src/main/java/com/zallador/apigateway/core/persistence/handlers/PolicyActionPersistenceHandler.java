/*
 * Persists policy actions through the shared base handler and gives it a per-entity callback. For
 * actions the policy manager does not classify as EG policy actions, the callback registers a
 * runtime policy action if none exists for the id. It then sets the action's parent policy id from
 * a lookup in the policies handler. Any exception in that work is logged with the action id and
 * not rethrown.
 */
package com.zallador.apigateway.core.persistence.handlers;

import com.zallador.apigateway.api.model.GatewayEntityType;
import com.zallador.apigateway.api.model.cache.IReverseMap;
import com.zallador.apigateway.api.model.policy.Policy;
import com.zallador.apigateway.api.model.policy.PolicyAction;
import com.zallador.apigateway.core.manager.PolicyManager;
import com.zallador.apigateway.core.persistence.handlers.base.BasePersistenceHandler;
import com.zallador.apigateway.persistence.IGatewayRepository;
import com.zallador.apigateway.persistence.PersistenceHandler;
import com.zallador.apigateway.persistence.query.GatewayQuery.EqualsQuery;
import com.zallador.apigateway.persistence.query.GatewayQuery.KeyValueQuery.KeyValueQueryBuilder;
import com.zallador.apigateway.persistence.query.GatewayQuery.RootQuery;
import com.zallador.apigateway.persistence.query.GatewayQuery.RootQuery.RootQueryBuilder;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider.LoggingFacility;
import com.zallador.pg.persistence.PersistenceHandlerUtil;

import java.util.Collection;
import java.util.List;

public class PolicyActionPersistenceHandler extends BasePersistenceHandler<String, PolicyAction> {

	public PolicyActionPersistenceHandler(IGatewayRepository<PolicyAction> repository, GatewayEntityType entityType,
			Collection<IReverseMap<PolicyAction>> reverseMaps) {
		super(repository, entityType, reverseMaps, (entity) -> {
			PolicyAction policyAction = entity;
			// The manager is fetched from the bean registry each time the callback runs, so the
			// "policyManager" bean must be registered before any entity reaches this handler.
			PolicyManager policyManager = (PolicyManager) BeanConfigUtil.getInstance().getBean("policyManager");
			if (!policyManager.isEGPolicyAction(policyAction)) {
				try {
					// Creating only when the lookup returns null keeps a second runtime action
					// from being created for an id that is already registered.
					if (policyManager.getRuntimePolicyManager().getRuntimePolicyAction(policyAction.getId()) == null) {
						policyManager.createRuntimePolicyAction(policyAction, false);
					}
					// This runs whether or not a runtime action was just created. It sets null
					// when no policy references the action.
					policyAction.setParentPolicyId(queryParentPolicyId(policyAction.getId()));
				} catch (Exception e) {
					// The catch covers both the creation and the parent lookup, so a failed
					// creation also skips setting the parent id.
					LOG_RES.logger().error("0002.0037", new Object[] { policyAction.getId() }, e);
				}
			}
		});
	}

	/**
	 * Finds policies whose enforcement entries have enforcementObjectId equal to the action id. If
	 * several match, the first one the handler returns wins.
	 */
	private static String queryParentPolicyId(String policyActionId) {
		RootQuery<Policy> rootQ = new RootQueryBuilder().withQuery(new KeyValueQueryBuilder<>(new EqualsQuery())
				.withValue(policyActionId).withKey("policyEnforcements.enforcements.enforcementObjectId").build())
				.build();
		PersistenceHandler.GatewayPersistenceHandler<String, Policy> persistenceHandler = PersistenceHandlerUtil
				.getPersistenceHandler(GatewayEntityType.POLICIES);
		List<Policy> policies = persistenceHandler.getAllByQuery(rootQ);
		if (policies.isEmpty()) {
			return null;
		}
		return policies.get(0).getId();
	}

	private static final PGLoggingResources LOG_RES = new PGLoggingResources(PolicyActionPersistenceHandler.class,
			LoggingFacility.POLICY_MANAGEMENT);
}
