/*
 * Deploys, undeploys and looks up gateway services held in the inherited serviceManagers map,
 * keyed by ServiceType display name. deployService builds a service through a type-specific
 * ServiceFactory, associates policy enforcements with it, and runs every registered deployment
 * handler. In a hot deployment the new service is added to its manager only after the handlers
 * have undeployed the old service and deployed the new one. undeployService removes the service,
 * disassociates its enforcements, runs the handlers' undeploy and clears its throttling count.
 * When a policy action is given, both paths build a JMS/AMQP mediator from it and put that
 * mediator on REST services.
 */
package com.zallador.apigateway.runtime.provider.manager;

import com.zallador.apigateway.api.model.GatewayAPI;
import com.zallador.apigateway.api.model.ServiceType;
import com.zallador.apigateway.api.model.policy.PolicyAction;
import com.zallador.apigateway.runtime.provider.policy.factory.SynapseDelegatorCreator;
import com.zallador.apigateway.runtime.provider.service.IServiceFactoryProvider;
import com.zallador.apigateway.runtime.provider.service.manager.ServiceFactory;
import com.zallador.apigateway.runtime.provider.service.rest.RestService;
import com.zallador.pg.api.IAPIDesigntimePolicyActionUpdater;
import com.zallador.pg.cache.CacheManager;
import com.zallador.pg.config.ConfigProvider;
import com.zallador.pg.config.IDeploymentHandler;
import com.zallador.pg.exceptions.EffectivePolicyException;
import com.zallador.pg.logging.provider.ILogger;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.logging.provider.ILoggingResources;
import com.zallador.pg.mediators.factory.PolicyActionMediatorFactory;
import com.zallador.pg.mediators.routing.EnableJmsOrAmqpMediator;
import com.zallador.pg.mediators.utils.ThrottlingCountCacheUtil;
import com.zallador.pg.service.IApiRuntimeManager;
import com.zallador.pg.service.Service;
import com.zallador.pg.service.ServiceManager;

import java.util.Collection;
import java.util.Map;

public class APIDeploymentManager extends AbstractRuntimeManager implements IApiRuntimeManager {

	public static final String BEAN_NAME = "runtimeServiceProvider";
	private static final ILoggingResources LOG_RES = ConfigProvider.getInstance().getLoggingProvider().getLoggingResources(APIDeploymentManager.class, ILoggerProvider.LoggingFacility.SERVICE_MANAGEMENT);
	private static final ILogger logger = LOG_RES.logger();
	
	
	public APIDeploymentManager() {
		super();
	}
	
	/**
	 * The managers must be keyed by ServiceType display name, because getServiceManager looks them
	 * up that way.
	 */
	public APIDeploymentManager(Map<String, ServiceManager> serviceManagers) {
		super();
		setServiceManagers(serviceManagers);
	}
	
	/**
	 * Only the REST manager is read, so SOAP and other service types are not included.
	 */
	public Collection<Service> getServices() {
		ServiceManager serviceManager = getServiceManager(ServiceType.REST);
		return serviceManager.getServices();
	}

	public ServiceManager getServiceManager(ServiceType type) {
		// A type with no registered manager yields null, and callers such as getServices would
		// then fail on it.
		return serviceManagers.get(type.getDisplayName());
	}
	
	/**
	 * Returns "" when no SOAP service exists under the key. That value is still non-null, so
	 * deployService calls postCreateService with "".
	 */
	private String getLastAxisServiceId(String latestVersionKey) {
		Service existingService = getServiceManager(ServiceType.SOAP).get(latestVersionKey);
		if (existingService != null) {
			return existingService.getAxisServiceId();
		}
		return "";
	}
	
	public Service deployService(GatewayAPI input, GatewayAPI oldApi, String latestVersionKey, String firstVersionKey, boolean isHotDeploy, PolicyAction policyAction) throws Exception {
		EnableJmsOrAmqpMediator enableJmsOrAmqpMediator = null;
		// The mediator is built before anything else, so if creating it throws, no service is
		// created or registered.
		if(policyAction != null) {
			SynapseDelegatorCreator synapseDelegatorCreator = (SynapseDelegatorCreator) ConfigProvider.getInstance().getBeanProvider().getBean("synapseDelegatorCreator");
	        PolicyActionMediatorFactory policyActionMediatorFactory = (PolicyActionMediatorFactory) synapseDelegatorCreator.getPolicyActionFactories().get("enableJmsORAmqp");
			enableJmsOrAmqpMediator = (EnableJmsOrAmqpMediator) policyActionMediatorFactory.createMediator(policyAction);
		}

		log("deployService(): type=" + input.getType() + ", oldApi: " +oldApi);
		String lastAxisServiceId = null;
		// The ID stays null except in a SOAP hot deployment, and a null ID means postCreateService
		// is skipped at the end.
		if (isHotDeploy && "SOAP".equals(input.getType())) {
			lastAxisServiceId = getLastAxisServiceId(latestVersionKey);
		}
		
		IAPIDesigntimePolicyActionUpdater apiPolicyActionUpdater = (IAPIDesigntimePolicyActionUpdater)ConfigProvider.getInstance().getBeanProvider().getBean("apiDesigntimePolicyActionUpdater");
		// The design-time policy actions on the input are updated before the factory builds the
		// service from it.
		apiPolicyActionUpdater.updateAPIDesignTimePolicyAction(input);
		IServiceFactoryProvider factoryProvider = (IServiceFactoryProvider)ConfigProvider.getInstance().getBeanProvider().getBean("serviceFactoryProvider");
		// The factory is chosen by the lower-cased type, so "REST" looks up "rest".
		ServiceFactory serviceFactory = factoryProvider.getServiceFactory(input.getType().toLowerCase());
		serviceFactory.setHotDeployment(isHotDeploy);
		Service service = serviceFactory.createService(input);

		service.setLatestVersionKey(latestVersionKey);
		service.setFirstVersionKey(firstVersionKey);
		
		ServiceManager serviceManager = getServiceManager(service.getServiceType());
		// A normal deployment registers the service before the handlers run. A hot deployment
		// leaves the old service in place and only clears the log-invocation and throttling cache
		// entries for the API ID.
		if (!isHotDeploy) {
			addService(serviceManager, service, oldApi);
		} else {
			CacheManager.removeLogInvocationFromCache(service.getApiId());
			CacheManager.removeThrottlingFromCache(service.getApiId());
		}
		
		serviceManager.handlePolicyEnforcementsAssociation(service, input);

		if(service instanceof RestService && enableJmsOrAmqpMediator != null){
			((RestService)service).getMediatorMap().put("enableJmsORAmqp", enableJmsOrAmqpMediator);
		}
		ConfigProvider.DeploymentHandlersProvider deploymentHandlersProvider = ConfigProvider.getInstance().getDeploymentHandlersProvider();
		if (isHotDeploy) {
			if(deploymentHandlersProvider != null) {
				// The new service has not been added yet, so this lookup returns the service
				// already registered under the API ID, or null if there is none.
				// BasePolicyActionDeploymentHandler returns at once on null.
				Service oldService = serviceManager.get(service.getApiId());
				for (IDeploymentHandler handler : deploymentHandlersProvider.getDeploymentHandlers())
					handler.handleUndeploy(oldService, false);
			}
		}
		if(deploymentHandlersProvider != null) {
			// The boolean from handleDeploy is ignored, so a handler that logs a failure and
			// returns false does not stop deployment.
			for (IDeploymentHandler handler : deploymentHandlersProvider.getDeploymentHandlers())
				handler.handleDeploy(service);
		}
		if (isHotDeploy) {
			// Only now does the new service replace the old one in the manager, after the handlers
			// have finished switching over.
			addService(serviceManager, service, oldApi);
			if (lastAxisServiceId != null) {
				serviceFactory.postCreateService(lastAxisServiceId);
			}
		}
		
		log("deployService(): Service deploy is done: " + service);
		return service;
	}

	/**
	 * Passes null for oldApi, so addService removes no old endpoint prefix from the trie.
	 */
	public Service deployService(GatewayAPI input, String latestVersionKey, String firstVersionKey, boolean isHotDeploy, PolicyAction policyAction) throws Exception {
		return deployService(input, null, latestVersionKey, firstVersionKey, isHotDeploy, policyAction);
	}
	
	/**
	 * The old API's endpoint prefix is removed from the trie before the new service is added.
	 */
	private void addService(ServiceManager serviceManager, Service service, GatewayAPI oldApi) {
		if (oldApi != null) {
			serviceManager.removeFromTrie(service, oldApi.getApiEndpointPrefix(), null);
		} 
		serviceManager.add(service);
	}

	public Service undeployService(String serviceKey, ServiceType type, String apiName, String latestVersionKey, String firstVersionKey, PolicyAction policyAction, boolean isShutdown) {
		log("undeployService(): " + serviceKey);
		EnableJmsOrAmqpMediator enableJmsOrAmqpMediator = null;
		// The mediator is built even for an undeploy and is later put on the removed REST
		// service's mediator map.
		if(policyAction != null) {
			SynapseDelegatorCreator synapseDelegatorCreator = (SynapseDelegatorCreator) ConfigProvider.getInstance().getBeanProvider().getBean("synapseDelegatorCreator");
			PolicyActionMediatorFactory policyActionMediatorFactory = (PolicyActionMediatorFactory) synapseDelegatorCreator.getPolicyActionFactories().get("enableJmsORAmqp");
			enableJmsOrAmqpMediator = (EnableJmsOrAmqpMediator) policyActionMediatorFactory.createMediator(policyAction);
		}

		ServiceManager serviceManager = getServiceManager(type);
		// The result is null when nothing was removed under the key. Disassociation and the
		// handlers are then skipped, but the throttling count is still cleared.
		Service removedService = serviceManager.remove(serviceKey, latestVersionKey, firstVersionKey);
		
		if (removedService != null) {
			try {
				serviceManager.handlePolicyEnforcementsDisassociation(removedService, removedService.getGatewayAPI());
			} catch (EffectivePolicyException e) {
				log("undeployService(): policy enforcements disassociation failed for " + serviceKey + ": " + e);
			}
			if(removedService instanceof RestService && enableJmsOrAmqpMediator != null){
				((RestService)removedService).getMediatorMap().put("enableJmsORAmqp", enableJmsOrAmqpMediator);
			}
			ConfigProvider.DeploymentHandlersProvider deploymentHandlersProvider = ConfigProvider.getInstance().getDeploymentHandlersProvider();
			if(deploymentHandlersProvider != null) {
				for (IDeploymentHandler handler : deploymentHandlersProvider.getDeploymentHandlers())
					handler.handleUndeploy(removedService, isShutdown);
			}
		}
		log("undeployService(): Service undeploy is done: " + removedService);
		// The count is cleared whether or not a service was removed.
		ThrottlingCountCacheUtil.clearCount(serviceKey);

		return removedService;
	}

	@Override
	public Service getService(String serviceKey, ServiceType type) {

		ServiceManager serviceManager = getServiceManager(type);
		return serviceManager.get(serviceKey);
		
	}
	
	/**
	 * Managers are searched in the map's iteration order, and the first match is returned. The
	 * result is null if no manager holds the key.
	 */
	public Service getService(String serviceKey) {

		for (ServiceManager manager: serviceManagers.values()) {
			Service service = manager.get(serviceKey);
			if (service != null) {
				return service;
			}
		}
		return null;
	}
	
	private void log(final String txt) {
		// The message is passed as a lambda, so the string is concatenated only if the logger
		// invokes it.
		logger.debugString(() -> "APIDeploymentManager." + txt);
	}

	
}
