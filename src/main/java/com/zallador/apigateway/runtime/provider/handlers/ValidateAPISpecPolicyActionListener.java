/*
 * Clears cached API spec validators when a scoped policy action is updated. Create, delete and
 * load events only log a debug message. On update, it fetches the runtime policy manager bean and
 * looks up the runtime action by the new action's id. If that action's delegate is a
 * SynapseDelegator holding a mediator, it clears either one service's cache or every validator,
 * depending on the policy scope.
 */
package com.zallador.apigateway.runtime.provider.handlers;

import com.zallador.apigateway.api.events.GatewayEventListener;
import com.zallador.apigateway.api.model.policy.PolicyScope;
import com.zallador.apigateway.api.model.policy.ScopedPolicyAction;
import com.zallador.apigateway.runtime.provider.policy.RuntimePolicyAction;
import com.zallador.apigateway.runtime.provider.policy.SynapseDelegator;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.mediators.ValidateAPISpecMediator;
import com.zallador.pg.policy.IPolicyDelegator;
import com.zallador.pg.policy.IRuntimePolicyManager;

public class ValidateAPISpecPolicyActionListener implements GatewayEventListener<ScopedPolicyAction> {

	public static final String BEAN_NAME = "ValidateAPISpecPolicyActionListener";
	private static final PGLoggingResources LOGGER = new PGLoggingResources(ValidateAPISpecPolicyActionListener.class, ILoggerProvider.LoggingFacility.POLICY_MANAGEMENT);

	@Override
	public void onCreate(ScopedPolicyAction obj) {
		LOGGER.logger().debugString(() -> "onCreate is not supported");
	}

	@Override
	public void onDelete(ScopedPolicyAction obj) {
		LOGGER.logger().debugString(() -> "onDelete is not supported");
	}

	@Override
	public void onUpdate(ScopedPolicyAction newObj, ScopedPolicyAction oldObj) {
		// The manager is fetched from the bean registry on every update instead of being kept in a
		// field.
		IRuntimePolicyManager runtimePolicyManager = (IRuntimePolicyManager) BeanConfigUtil.getInstance().getBean("runtimePolicyManager");
		RuntimePolicyAction runtimePolicyAction = (RuntimePolicyAction) runtimePolicyManager.getRuntimePolicyAction(newObj.getPolicyAction().getId());
		// With no runtime action registered for this id there is no mediator whose cache could be
		// cleared, so the update is ignored.
		if (runtimePolicyAction == null) {
			return;
		}

		IPolicyDelegator delegator = runtimePolicyAction.getDelegate();
		// Delegates of any other type are skipped, so nothing is cleared for them.
		if (delegator instanceof SynapseDelegator) {
			ValidateAPISpecMediator mediator = (ValidateAPISpecMediator) ((SynapseDelegator) delegator).getMediator();
			if (mediator != null) {
				// Clear the internal cache.
				if (PolicyScope.GLOBAL == newObj.getPolicyScope()) {
					// Under global scope only the cached entries for the updated action's service
					// name are dropped.
					mediator.clearCache(newObj.getServiceName());
				} else {
					// For any other scope every cached validator is dropped.
					mediator.clearAPISpecValidators();
				}
			}
		}
	}

	@Override
	public void onLoad(ScopedPolicyAction obj) {
		LOGGER.logger().debugString(() -> "onLoad is not supported");
	}
}
