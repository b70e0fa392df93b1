/*
 * Deploys, undeploys and looks up gateway services, using one ServiceManager per service type.
 * deployService builds a Service through a factory chosen by the API type. It then registers the
 * service, associates its policy enforcements, attaches an optional JMS/AMQP mediator and notifies
 * the deployment handlers. A hot deploy changes the order: handlers are told to undeploy the
 * currently registered service and deploy the new one before the new one is registered.
 * undeployService removes the service, disassociates its policies, notifies the handlers and
 * clears the throttling count.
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

public class APIDeploymentManager extends AbstractRuntimeManager
    implements IApiRuntimeManager {

  public static final String BEAN_NAME = "runtimeServiceProvider";

  private static final ILoggingResources LOG_RES = ConfigProvider.getInstance()
      .getLoggingProvider()
      .getLoggingResources(APIDeploymentManager.class,
          ILoggerProvider.LoggingFacility.SERVICE_MANAGEMENT);
  /**
   * Used only through log(), which prefixes every message with the class name.
   */
  private static final ILogger logger = LOG_RES.logger();

  public APIDeploymentManager() {}

  /**
   * Map keys must be ServiceType display names, because getServiceManager looks managers up by
   * display name.
   */
  public APIDeploymentManager(Map<String, ServiceManager> serviceManagers) {
    setServiceManagers(serviceManagers);
  }

  /**
   * Returns only the services of the REST manager.
   */
  public Collection<Service> getServices() {
    ServiceManager serviceManager = getServiceManager(ServiceType.REST);
    return serviceManager.getServices();

  }

  public ServiceManager getServiceManager(ServiceType type) {
    // Callers dereference the result directly, so a manager must be registered for every type they
    // pass.
    return serviceManagers.get(type.getDisplayName());
  }

  /**
   * Looks up the SOAP service currently registered under versionKey so that its Axis service id
   * can be reused; deployService passes the API id here.
   */
  private String getAxisServiceId(String versionKey) {
    Service existingService = getServiceManager(ServiceType.SOAP).get(versionKey);
    if (existingService != null) {
      return existingService.getAxisServiceId();
    } else {
      // The caller only checks for null, so an empty string still leads to postCreateService
      // during a SOAP hot deploy.
      return "";
    }
  }



  /**
   * Builds and registers a service for input. oldApi, when given, has its endpoint prefix removed
   * from the trie. A null policyAction means no JMS/AMQP mediator is attached.
   */
  public Service deployService(GatewayAPI input, GatewayAPI oldApi,
      String latestVersionKey, String firstVersionKey, boolean isHotDeploy,
      PolicyAction policyAction) throws Exception {

    EnableJmsOrAmqpMediator enableJmsOrAmqpMediator = null;
    // create the enableJmsORAmqp mediator for the given policy action, if any
    if (policyAction != null) {
      // Needs a "synapseDelegatorCreator" bean whose factories include "enableJmsORAmqp"; the
      // mediator is created before the service exists and is attached only later.
      SynapseDelegatorCreator synapseDelegatorCreator =
          (SynapseDelegatorCreator) ConfigProvider
              .getInstance().getBeanProvider().getBean("synapseDelegatorCreator");
      PolicyActionMediatorFactory policyActionMediatorFactory =
          synapseDelegatorCreator.getPolicyActionFactories()
              .get("enableJmsORAmqp");
      enableJmsOrAmqpMediator =
          (EnableJmsOrAmqpMediator) policyActionMediatorFactory.createMediator(policyAction);
    }

    log("deployService(): type=" + input.getType() + ", oldApi: " + oldApi);

    // if hot deploy and it is soap service type, then retrieve axis service id
    // of old
    // service instance
    String axisServiceId = null;
    // The comparison is case-sensitive: type "SOAP" matches here, while the factory below is
    // looked up with the lowercased key "soap".
    if (isHotDeploy && "SOAP".equals(input.getType())) {
      axisServiceId = getAxisServiceId(input.getId());
    }

    IAPIDesigntimePolicyActionUpdater apiPolicyActionUpdater =
        ((IAPIDesigntimePolicyActionUpdater) ConfigProvider.getInstance()
            .getBeanProvider().getBean("apiDesigntimePolicyActionUpdater"));
    // Design-time policy actions are applied to input before the service is built from it.
    apiPolicyActionUpdater.updateAPIDesignTimePolicyAction(input);
    IServiceFactoryProvider factoryProvider = ((IServiceFactoryProvider) ConfigProvider
        .getInstance().getBeanProvider().getBean("serviceFactoryProvider"));
    ServiceFactory serviceFactory =
        factoryProvider.getServiceFactory(input.getType().toLowerCase());
    // The hot-deploy flag is set on the factory before createService, so service creation sees it.
    serviceFactory.setHotDeployment(isHotDeploy);
    Service service = serviceFactory.createService(input);
    service.setLatestVersionKey(latestVersionKey);
    service.setFirstVersionKey(firstVersionKey);

    ServiceManager serviceManager = getServiceManager(service.getServiceType());

    // hot deploy will be handled once we add the new service in the serviceManger
    if (!isHotDeploy) {
      // A normal deploy registers at once; a hot deploy only clears the log-invocation and
      // throttling cache entries for the API id here and registers after the handlers have run.
      addService(serviceManager, service, oldApi);
    } else {
      CacheManager.removeLogInvocationFromCache(service.getApiId());
      CacheManager.removeThrottlingFromCache(service.getApiId());
    }
    // Policy association runs in both modes, before any handler is notified.
    serviceManager.handlePolicyEnforcementsAssociation(service, input);

    // The mediator map is used as a raw Map so that the mediator can be stored under the
    // "enableJmsORAmqp" key.
    if ((service instanceof RestService) && (enableJmsOrAmqpMediator != null)) {
      ((Map) (((RestService) service).getMediatorMap()))
          .put("enableJmsORAmqp", enableJmsOrAmqpMediator);
    }

    // call all deployment handlers to handle completion of deployment of the
    // service
    ConfigProvider.DeploymentHandlersProvider deploymentHandlersProvider =
        ConfigProvider.getInstance().getDeploymentHandlersProvider();

    // hot deploy: notify undeployment handlers for old service that we're about to
    // undeploy it
    if (isHotDeploy && deploymentHandlersProvider != null) {
      // In a hot deploy the new service is not yet added, so this finds the instance currently
      // registered under the API id; its handlers get false for the shutdown flag.
      Service oldService = serviceManager.get(service.getApiId());
      if (oldService != null) {
        for (IDeploymentHandler handler : deploymentHandlersProvider
            .getDeploymentHandlers()) {
          handler.handleUndeploy(oldService, false);
        }
      }
    }

    // Deploy notifications follow any undeploy notifications, so a handler sees the old service
    // leave before the new one arrives.
    if (deploymentHandlersProvider != null) {
      for (IDeploymentHandler handler : deploymentHandlersProvider
          .getDeploymentHandlers()) {
        handler.handleDeploy(service);
      }
    }

    // Now if it is need then delete the old service and register the new
    // service
    if (isHotDeploy) {
      // The hot-deployed service replaces the old one only now, after the handlers have run.
      addService(serviceManager, service, oldApi);

      // for SOAP services, finish creation using the old axis service id
      if (axisServiceId != null) {
        // Set only during a SOAP hot deploy, so creation finishes with the previous Axis service
        // id.
        serviceFactory.postCreateService(axisServiceId);
      }
    }

    log("deployService(): Service deploy is done: " + service);
    return service;
  }

  /**
   * Same as the main deployService with no old API, so no trie entries are removed before the
   * service is added.
   */
  public Service deployService(GatewayAPI input, String latestVersionKey,
      String firstVersionKey, boolean isHotDeploy,
      PolicyAction policyAction) throws Exception {
    return deployService(input, null, latestVersionKey, firstVersionKey,
        isHotDeploy, policyAction);
  }


  private void addService(ServiceManager serviceManager, Service service,
      GatewayAPI oldApi) {
    if (oldApi != null) {
      // Removes the old API's endpoint prefix from the manager's trie before adding, so the
      // previous prefix stops resolving to this service.
      serviceManager.removeFromTrie(service, oldApi.getApiEndpointPrefix(), null, null);
    }
    serviceManager.add(service);
  }



  /**
   * Removes the service under serviceKey from the manager for type. isShutdown is passed to each
   * undeployment handler.
   */
  public Service undeployService(String serviceKey, ServiceType type,
      String apiName, String latestVersionKey, String firstVersionKey,
      PolicyAction policyAction, boolean isShutdown) {

    log("undeployService(): " + serviceKey);

    EnableJmsOrAmqpMediator enableJmsOrAmqpMediator = null;

    // create the enableJmsORAmqp mediator so the undeployment handlers get the
    // policy details
    if (policyAction != null) {
      SynapseDelegatorCreator synapseDelegatorCreator =
          (SynapseDelegatorCreator) ConfigProvider
              .getInstance().getBeanProvider().getBean("synapseDelegatorCreator");
      PolicyActionMediatorFactory policyActionMediatorFactory =
          synapseDelegatorCreator.getPolicyActionFactories()
              .get("enableJmsORAmqp");
      enableJmsOrAmqpMediator =
          (EnableJmsOrAmqpMediator) policyActionMediatorFactory.createMediator(policyAction);
    }

    ServiceManager serviceManager = getServiceManager(type);
    // Null when nothing is registered under the key; disassociation, mediator and handlers are
    // then skipped, but the throttling count is still cleared and null is returned.
    Service removedService =
        serviceManager.remove(serviceKey, latestVersionKey, firstVersionKey);

    if (removedService != null) {
      try {
        // An effective-policy failure is logged, and the undeployment handlers still run.
        serviceManager.handlePolicyEnforcementsDisassociation(removedService,
            removedService.getGatewayAPI());
      } catch (EffectivePolicyException e) {
        log("undeployService(): policy enforcements disassociation failed for " + serviceKey
            + ": " + e);
      }

      if ((removedService instanceof RestService) && (enableJmsOrAmqpMediator != null)) {
        ((Map) ((RestService) removedService).getMediatorMap())
            .put("enableJmsORAmqp", enableJmsOrAmqpMediator);
      }

      // call all deployment handlers to handle completion of undeployment of the
      // service
      ConfigProvider.DeploymentHandlersProvider deploymentHandlersProvider =
          ConfigProvider.getInstance().getDeploymentHandlersProvider();
      if (deploymentHandlersProvider != null) {
        for (IDeploymentHandler handler : deploymentHandlersProvider
            .getDeploymentHandlers()) {
          handler.handleUndeploy(removedService, isShutdown);
        }
      }

    }

    log("undeployService(): Service undeploy is done: " + removedService);

    // Runs whether or not a service was removed.
    ThrottlingCountCacheUtil.clearCount(serviceKey);

    return removedService;
  }

  @Override
  public Service getService(String serviceKey, ServiceType type) {
    ServiceManager serviceManager = getServiceManager(type);
    return serviceManager.get(serviceKey);
  }

  public Service getService(String serviceKey) {
    // Searches every manager in the map's iteration order and returns the first match, or null
    // when none holds the key.
    for (ServiceManager serviceManager : serviceManagers.values()) {
      Service service = serviceManager.get(serviceKey);
      if (service != null)
        return service;
    }
    return null;
  }

  private void log(String txt) {
    // The message is built inside a lambda and prefixed with the class name.
    logger.debugString(() -> "APIDeploymentManager." + txt);
  }

}
