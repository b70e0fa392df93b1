package com.zallador.apigateway.runtime.provider.policy;

import com.zallador.apigateway.runtime.provider.effectivepolicy.IEffectivePolicyEvaluator;
import com.zallador.apigateway.runtime.provider.effectivepolicy.IEffectivePolicyEvaluatorFactory;
import com.zallador.pg.config.ConfigProvider;
import com.zallador.pg.logging.provider.ILogger;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.logging.provider.ILoggingResources;
import com.zallador.pg.policy.IAssociationCallback;
import com.zallador.pg.policy.IPolicy;
import com.zallador.pg.policy.IPolicyChangesObserver;
import com.zallador.pg.policy.IPolicyHolder;

/**
 * This observes the change happening related to binding happening between the
 * Policy and API and capture the information for every API separately such that
 * policy related delegates will be specific to API and can managed based on the
 * API specific situations.
 */

public class PolicyChangesObserver implements IPolicyChangesObserver {
	private static final ILoggingResources LOG_RES = ConfigProvider
			.getInstance()
			.getLoggingProvider()
			.getLoggingResources(PolicyChangesObserver.class,
					ILoggerProvider.LoggingFacility.POLICY_MANAGEMENT);
	private static final ILogger logger = LOG_RES.logger();
	
	IPolicy policy;
	String stageSequenceKey;
    
    
    /**
     * Construct the PolicyChangesObserver with policy and stageSequenceKey.
     * 
     * @param policy the associated policy
     * @param stageSequenceKey the associated stageSequenceKey
     */
    public PolicyChangesObserver(IPolicy policy, String stageSequenceKey) {
		this.policy = policy;
		this.stageSequenceKey = stageSequenceKey;
	}
    
    /**
     * Evaluates the effective policy for the given api and adds the policy
     * action if the conditions are met. Only runtime policy actions are handled.
     */
	public IAssociationCallback onCreate(IPolicyHolder holder) {
		IAssociationCallback assertionCallback = null;
		if (this.policy instanceof RuntimePolicyAction) {
			// Every observer of one policy shares the same policy instance. Locking on it keeps
			// evaluations for different APIs from interleaving.
			synchronized (policy) {
				logger.debugString(() -> "Policy Action instance Details "
						+ policy.getClass());
				assertionCallback= calculateEffectivePolicyAndAdd(holder);
				logger.debugString(() -> "Policy Observer created for Policy "
						+ policy.getId() + " and API " + holder.getIdentifier());
			}
		}
		return assertionCallback;
	}

	public IAssociationCallback onUpdate(IPolicyHolder holder) {
		IAssociationCallback assertionCallback = null;
		if (this.policy instanceof RuntimePolicyAction) {
			synchronized (policy) {
				logger.debugString(() -> "Policy Action instance Details"
						+ policy.getClass());
				assertionCallback = calculateEffectivePolicyAndAdd(holder);
				logger.debugString(() -> "Policy Observer updated for Policy "
						+ policy.getId() + " and API " + holder.getIdentifier());
			}
		}
		return assertionCallback;
	}

	/**
	 * Unlike onCreate and onUpdate there is no type check here. The policy must be a
	 * RuntimePolicyAction or the cast throws ClassCastException.
	 */
	public void onDelete(IPolicyHolder holder) {
		synchronized (policy) {
			logger.debugString(() -> "Policy Action instance Details"
					+ policy.getClass());
			IEffectivePolicyEvaluatorFactory factory = (IEffectivePolicyEvaluatorFactory) ConfigProvider
					.getInstance().getBeanProvider()
					.getBean("effectivePolicyEvaluatorFactory");
			IEffectivePolicyEvaluator evaluator = factory
					.getEffectivePolicyEvalautor((RuntimePolicyAction) policy,
							holder, stageSequenceKey);
			// A null evaluator means there is nothing to remove.
			if (evaluator != null)
				evaluator.removePolicyAction();
			logger.debugString(() -> "Policy Observer removed for Policy "
					+ policy.getId() + " and API " + holder.getIdentifier());
		}

	}
	private IAssociationCallback calculateEffectivePolicyAndAdd(IPolicyHolder holder){
		IAssociationCallback assertionCallback=null;
		IEffectivePolicyEvaluatorFactory factory = (IEffectivePolicyEvaluatorFactory) ConfigProvider
				.getInstance().getBeanProvider()
				.getBean("effectivePolicyEvaluatorFactory");
		IEffectivePolicyEvaluator evaluator = factory
				.getEffectivePolicyEvalautor((RuntimePolicyAction) policy,
						holder, stageSequenceKey);
		//the evaluator can be null; then nothing is added
		if(evaluator!=null){
			// The earlier addition is removed first, so re-evaluation never leaves a stale action
			// in place. It is added back only if the conditions pass.
			evaluator.removePolicyAction();
			assertionCallback = evaluator.validateConditions();
			// A null status means the conditions are met. Any non-null status leaves the action
			// removed. validateConditions must not return null here.
			if( assertionCallback.getStatus()==null)
				evaluator.addPolicyAction();	
		}
		return assertionCallback;
	}
}
