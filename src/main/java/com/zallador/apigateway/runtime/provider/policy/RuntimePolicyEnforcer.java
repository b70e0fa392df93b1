/*
 * Relays policy association changes for a policy holder to the service manager for that holder's
 * service type. Each method casts the holder to Service, and finds the service manager through the
 * "runtimeServiceProvider" deployment manager bean, which is fetched again on each call.
 * Association first clears the service's aggregate-policy flag, and also the WS-Security flag for
 * an AbstractService, before the manager redoes the association. Disassociation turns the given
 * action ids into stored PolicyAction objects before handing them over.
 */
package com.zallador.apigateway.runtime.provider.policy;

import com.google.common.base.Function;
import com.google.common.base.Predicates;
import com.google.common.collect.FluentIterable;
import com.zallador.apigateway.api.model.GatewayEntityType;
import com.zallador.apigateway.api.model.policy.PolicyAction;
import com.zallador.apigateway.persistence.PersistenceHandler;
import com.zallador.apigateway.runtime.provider.manager.APIDeploymentManager;
import com.zallador.apigateway.runtime.provider.service.AbstractService;
import com.zallador.pg.exceptions.EffectivePolicyException;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.logging.PGLogger;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.persistence.PersistenceHandlerUtil;
import com.zallador.pg.policy.IPolicyHolder;
import com.zallador.pg.policy.IPolicyRuntimeEnforcer;
import com.zallador.pg.service.Service;
import com.zallador.pg.service.ServiceManager;

import java.util.List;

public class RuntimePolicyEnforcer implements IPolicyRuntimeEnforcer {


	protected static final PGLoggingResources LOG_RES = new PGLoggingResources(RuntimePolicyEnforcer.class,ILoggerProvider.LoggingFacility.SERVICE_MANAGEMENT);
	protected static final PGLogger logger = LOG_RES.logger();
	
	private APIDeploymentManager getAPIDeploymentManager(){
		return (APIDeploymentManager)BeanConfigUtil.getInstance().getBean("runtimeServiceProvider");
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public void handleRunTimePolicyAssociation(final IPolicyHolder policyHolder)
	        throws EffectivePolicyException {

		// A holder that is not a Service fails here with ClassCastException, before any flag is
		// changed.
		final Service runtimeService = (Service)policyHolder;
		// Both flags are reset before the manager is called, so they start out false for the
		// refreshed association instead of keeping values from an earlier one.
		runtimeService.setAggregatePolicyPresent(false);

		if(runtimeService instanceof AbstractService){
			((AbstractService)runtimeService).setWSSEnforced(false);
		}
		final ServiceManager serviceManager = getAPIDeploymentManager().getServiceManager(runtimeService.getServiceType());
		logger.trace("0002.8888",new Object[]{"Refresh association of runtime policy actions for policy holder -" + policyHolder.getIdentifier()});
		serviceManager.handlePolicyEnforcementsAssociation(runtimeService,runtimeService.getGatewayAPI());
	}

	@Override
	public void handleRunTimePolicyDisassociation(final IPolicyHolder policyHolder,
	        final List<String> policyAction) throws EffectivePolicyException {

		final Service runtimeService = (Service)policyHolder;
		final ServiceManager serviceManager = getAPIDeploymentManager().getServiceManager(runtimeService.getServiceType());

		// Each id is looked up in persistence, and ids with no stored action yield null and are
		// dropped. For ids [a, b] where only a is stored, the manager receives just [a]. The
		// result is an immutable Guava list.
		final List<PolicyAction> policyActionList = FluentIterable.from(policyAction).transform(policyActionTranslator).filter(Predicates.notNull()).toList();

		logger.trace("0002.8888",new Object[]{"remove association of runtime policy actions  " + policyAction + " for policy holder -" + policyHolder.getIdentifier()});
		serviceManager.handlePolicyEnforcementsDisassociation(runtimeService,runtimeService.getGatewayAPI(),policyActionList);
	}

	/**
	 * Fetches the POLICY_ACTIONS persistence handler again for every id it translates and returns
	 * whatever that handler gives for the id.
	 */
	private Function<String,PolicyAction> policyActionTranslator = new Function<String,PolicyAction>() {
		@Override
		public PolicyAction apply(final String id) {

			final PersistenceHandler.GatewayPersistenceHandler<String, PolicyAction> persistenceHandler = PersistenceHandlerUtil.getPersistenceHandler(GatewayEntityType.POLICY_ACTIONS);
			return persistenceHandler.getEntity(id);
		}
	};
}
