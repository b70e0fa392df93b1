/*
 * Persists policies through the shared base handler with a per-entity callback. For policies the
 * policy manager does not classify as EG policies, the callback creates a runtime policy when none
 * is registered under the policy's id, passing the policy's own active flag. Failures are logged
 * with the policy id and not rethrown.
 */
package com.zallador.apigateway.core.persistence.handlers;

import com.zallador.apigateway.api.model.GatewayEntityType;
import com.zallador.apigateway.api.model.cache.IReverseMap;
import com.zallador.apigateway.api.model.policy.Policy;
import com.zallador.apigateway.core.manager.PolicyManager;
import com.zallador.apigateway.core.persistence.handlers.base.BasePersistenceHandler;
import com.zallador.apigateway.persistence.IGatewayRepository;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;

import java.util.Collection;

public class PolicyPersistenceHandler extends BasePersistenceHandler<String, Policy> {

	public PolicyPersistenceHandler(IGatewayRepository<Policy> repository, GatewayEntityType entityType,
			Collection<IReverseMap<Policy>> reverseMaps) {
		super(repository, entityType, reverseMaps, (entity) -> {
			Policy policy = entity;
			PolicyManager policyManager = (PolicyManager) BeanConfigUtil.getInstance().getBean("policyManager");
			if (!policyManager.isEGPolicy(policy)) {
				try {
					// Checking for an existing runtime policy first means a policy already known
					// to the runtime manager is left as it is.
					if (policyManager.getRuntimePolicyManager().getRuntimePolicy(policy.getId()) == null) {
						policyManager.createRuntimePolicy(policy, false, false, policy.isActive());
					}
				} catch (Exception e) {
					LOG_RES.logger().error("0002.0038", new Object[] { policy.getId() }, e);
				}
			}
		});
	}

	private static final PGLoggingResources LOG_RES = new PGLoggingResources(PolicyPersistenceHandler.class,
			ILoggerProvider.LoggingFacility.POLICY_MANAGEMENT);
}
