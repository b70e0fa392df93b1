/*
 * Reacts to a gateway port being enabled, disabled or deleted by finding the service registry
 * endpoints of every API that run on that port and re-registering, deregistering or removing them.
 * Each handler fetches the API, publish-info and alias managers as beans, loads all APIs, and
 * reads each API's publish info for the local host name. For each registry entry it resolves the
 * registry alias, builds a registry client, and acts on endpoints whose URL contains ":" + port +
 * "/". Changes are made on a copy of the publish info, which is saved together with the original
 * only if something changed. Every handler catches all errors and logs them, so it never throws to
 * the caller.
 */
package com.zallador.apigateway.core.serviceRegistry.listener;

import com.zallador.apigateway.api.model.alias.Alias;
import com.zallador.apigateway.api.model.alias.AliasType;
import com.zallador.apigateway.api.model.alias.ServiceRegistryModel;
import com.zallador.apigateway.api.model.publishApi.PublishInfo;
import com.zallador.apigateway.api.model.publishApi.serviceRegistry.Endpoints;
import com.zallador.apigateway.api.model.publishApi.serviceRegistry.ServiceRegistryPublishInfo;
import com.zallador.apigateway.core.api.apis.BaseGatewayAPI;
import com.zallador.apigateway.core.manager.APIManager;
import com.zallador.apigateway.core.manager.AliasManager;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.publish.IPublishInfoManager;
import com.zallador.pg.serviceregistry.IServiceRegistry;
import com.zallador.pg.serviceregistry.ServiceRegistryFactory;
import com.webmethods.sc.LocalizedMessage;

import java.net.InetAddress;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public class ServiceRegistryPortListener implements IServiceRegistryPortListener {

	private static final PGLoggingResources LOG_RES = new PGLoggingResources(ServiceRegistryPortListener.class, ILoggerProvider.LoggingFacility.SERVICE_MANAGEMENT);
	/**
	 * API field names passed to getAllApis by all three handlers; the loops read only the id from
	 * each API and otherwise hand the API object to the registry calls.
	 */
	private static final String[] fields = { "id", "apiName", "apiVersion", "type", "apiDefinition.serviceRegistryDisplayName", "apiDefinition.type" };

	public ServiceRegistryPortListener() {
		super();
	}

	/**
	 * Re-registers SUSPENDED endpoints on this port with their registries. Here count is the
	 * number of endpoints registered without error, not the number of APIs.
	 */
	@Override
	public void onEnablePort(String port) {
		LOG_RES.logger().infoString("Enable port " + port + ": Republishing any suspended service registry endpoints associated with the port");
		try {
			APIManager apiManager = (APIManager) BeanConfigUtil.getInstance().getBean("apiManager");
			IPublishInfoManager publishInfoManager = (IPublishInfoManager) BeanConfigUtil.getInstance().getBean("publishInfoManager");
			AliasManager aliasManager = (AliasManager) BeanConfigUtil.getInstance().getBean("aliasManager");
			// Any exception from here on, including one for a single API, lands in the Throwable
			// catch. That ends the whole run, although publish info already saved for earlier APIs
			// stays saved.
			Collection<BaseGatewayAPI> allApis = apiManager.getAllApis(fields);
			int count = 0;
			for (BaseGatewayAPI api : allApis) {
				PublishInfo publishInfo = publishInfoManager.getPublishInfo(api.getId());
				if (publishInfo == null) {
					LOG_RES.logger().debugString("No publish information found for the api with id : " + api.getId());
					continue;
				}
				// Work goes on this copy, and the fetched original goes with it to
				// updatePublishInfo, so the store gets both the old and the new state.
				PublishInfo clonedPublishInfo = new PublishInfo(publishInfo);
				// Publish entries are keyed by host name, so only endpoints published from this
				// node are touched. If the host name cannot be resolved, the error is caught below
				// and the run stops.
				String node = InetAddress.getLocalHost().getHostName();
				boolean isModified = false;
				List<ServiceRegistryPublishInfo> serviceRegistryPublishInfos = clonedPublishInfo.getNodeVsServiceRegistryPublishInfos().get(node);
				if (serviceRegistryPublishInfos == null) {
					LOG_RES.logger().debugString("No publish information found in this node for the api with id : " + api.getId());
					continue;
				}
				for (ServiceRegistryPublishInfo info : serviceRegistryPublishInfos) {
					String serviceRegistryId = info.getServiceRegistryId();
					Alias alias = aliasManager.getAliasById(serviceRegistryId);
					// Registry ids that no longer resolve, or that resolve to a non-registry
					// alias, are logged and skipped. The cast to ServiceRegistryModel below
					// depends on this type check.
					if (alias == null || alias.getType() != AliasType.serviceRegistryAlias) {
						LocalizedMessage msg = LOG_RES.newMessage("0001.0158", new Object[] { serviceRegistryId });
						LOG_RES.logger().infoString(msg);
						continue;
					}
					IServiceRegistry serviceRegistry = ServiceRegistryFactory.buildServiceRegistry((ServiceRegistryModel) alias);
					for (Endpoints endpoint : info.getGatewayEndpoints()) {
						if (endpoint.getStatus() != ServiceRegistryPublishInfo.PublishStatus.SUSPENDED) {
							continue;
						}
						String gatewayEndpoint = endpoint.getGatewayEndpoint();
						String searchString = ":" + port + "/";
						if (gatewayEndpoint.contains(searchString)) {
							// A null return means success; any other value is the failure text,
							// which is logged while the loop moves on to the remaining endpoints.
							String failureReason = serviceRegistry.registerEndpoint(api, endpoint);
							if (failureReason == null) {
								isModified = true;
								count++;
								LOG_RES.logger().debugString("Successfully republished the suspended endpoint of api id " + api.getId() + " to service registry id " + alias.getId());
							} else {
								LOG_RES.logger().warnString("Enable port " + port + ": Republishing the suspended endpoint of api id " + api.getId() + " to service registry id " + alias.getId() + " failed.");
								LOG_RES.logger().warnString("Failure details: " + failureReason);
							}
						}
					}
				}
				// The copy is saved only when at least one endpoint of this API was registered
				// without error.
				if (isModified) {
					publishInfoManager.updatePublishInfo(clonedPublishInfo, publishInfo);
				}
			}
			if (count == 0) {
				LOG_RES.logger().infoString("Enable port " + port + ": Republish of suspended service registry endpoints complete. No such endpoints found");
			} else {
				LOG_RES.logger().infoString("Enable port " + port + ": Republish of suspended service registry endpoints complete. " + count + " endpoints republished.");
			}
		} catch (Throwable t) {
			LOG_RES.logger().warnString("Enable port " + port + ": Error occurred while republishing the associated suspended service registry endpoints. Error Details: " + t.getMessage());
		}
	}

	/**
	 * Deregisters PUBLISHED endpoints on this port and marks them SUSPENDED, so that enabling the
	 * port later can find them. Here count is the number of APIs whose publish info was saved.
	 */
	@Override
	public void onDisablePort(String port) {
		LOG_RES.logger().infoString("Disable port " + port + ": Suspending any service registry endpoints associated with the port");
		try {
			APIManager apiManager = (APIManager) BeanConfigUtil.getInstance().getBean("apiManager");
			IPublishInfoManager publishInfoManager = (IPublishInfoManager) BeanConfigUtil.getInstance().getBean("publishInfoManager");
			AliasManager aliasManager = (AliasManager) BeanConfigUtil.getInstance().getBean("aliasManager");
			Collection<BaseGatewayAPI> allApis = apiManager.getAllApis(fields);
			int count = 0;
			for (BaseGatewayAPI api : allApis) {
				PublishInfo publishInfo = publishInfoManager.getPublishInfo(api.getId());
				if (publishInfo == null) {
					LOG_RES.logger().debugString("No publish information found for the api with id : " + api.getId());
					continue;
				}
				PublishInfo clonedPublishInfo = new PublishInfo(publishInfo);
				String node = InetAddress.getLocalHost().getHostName();
				boolean isModified = false;
				List<ServiceRegistryPublishInfo> serviceRegistryPublishInfos = clonedPublishInfo.getNodeVsServiceRegistryPublishInfos().get(node);
				if (serviceRegistryPublishInfos == null) {
					LOG_RES.logger().debugString("No publish information found in this node for the api with id : " + api.getId());
					continue;
				}
				for (ServiceRegistryPublishInfo info : serviceRegistryPublishInfos) {
					String serviceRegistryId = info.getServiceRegistryId();
					Alias alias = aliasManager.getAliasById(serviceRegistryId);
					if (alias == null || alias.getType() != AliasType.serviceRegistryAlias) {
						LocalizedMessage msg = LOG_RES.newMessage("0001.0158", new Object[] { serviceRegistryId });
						LOG_RES.logger().infoString(msg);
						continue;
					}
					IServiceRegistry serviceRegistry = ServiceRegistryFactory.buildServiceRegistry((ServiceRegistryModel) alias);
					// Endpoints that are already SUSPENDED, or in any status other than PUBLISHED,
					// are left alone.
					for (Endpoints endpoint : info.getGatewayEndpoints()) {
						if (endpoint.getStatus() != ServiceRegistryPublishInfo.PublishStatus.PUBLISHED) {
							continue;
						}
						String gatewayEndpoint = endpoint.getGatewayEndpoint();
						String searchString = ":" + port + "/";
						if (gatewayEndpoint.contains(searchString)) {
							String failureReason = serviceRegistry.deregisterEndpoint(api, endpoint);
							if (failureReason == null) {
								isModified = true;
								// The status changes only after the registry confirms
								// deregistration. A failed endpoint stays PUBLISHED, so a later
								// disable or delete will try it again.
								endpoint.setStatus(ServiceRegistryPublishInfo.PublishStatus.SUSPENDED);
								LOG_RES.logger().debugString("Successfully suspended the endpoint of api id " + api.getId() + " from service registry id " + alias.getId());
							} else {
								LOG_RES.logger().warnString("Disable port " + port + ": Deregistering the associated endpoint of api id " + api.getId() + " from service registry id " + alias.getId() + " failed.");
								LOG_RES.logger().warnString("Failure details: " + failureReason);
							}
						}
					}
				}
				// isModified is set only by a successful deregistration, so an API whose every
				// attempt failed keeps its stored publish info unchanged.
				if (isModified) {
					publishInfoManager.updatePublishInfo(clonedPublishInfo, publishInfo);
					count++;
				}
			}
			if (count == 0) {
				LOG_RES.logger().infoString("Disable port " + port + ": Suspending service registry endpoints complete. No published endpoints with this port found.");
			} else {
				LOG_RES.logger().infoString("Disable port " + port + ": Suspending service registry endpoints complete. " + count + " endpoints suspended.");
			}
		} catch (Throwable t) {
			LOG_RES.logger().warnString("Disable port " + port + ": Error occurred while suspending the associated service registry published endpoints. Error Details: " + t.getMessage());
		}
	}

	/**
	 * Removes every endpoint on this port from the publish info, whatever its status. Only
	 * PUBLISHED ones are deregistered from the registry first. Here count is the number of APIs
	 * whose publish info was saved.
	 */
	@Override
	public void onDeletePort(String port) {
		LOG_RES.logger().infoString("Delete port " + port + ": Unpublishing any service registry endpoints associated with the port");
		try {
			APIManager apiManager = (APIManager) BeanConfigUtil.getInstance().getBean("apiManager");
			IPublishInfoManager publishInfoManager = (IPublishInfoManager) BeanConfigUtil.getInstance().getBean("publishInfoManager");
			AliasManager aliasManager = (AliasManager) BeanConfigUtil.getInstance().getBean("aliasManager");
			Collection<BaseGatewayAPI> allApis = apiManager.getAllApis(fields);
			int count = 0;
			for (BaseGatewayAPI api : allApis) {
				PublishInfo publishInfo = publishInfoManager.getPublishInfo(api.getId());
				if (publishInfo == null) {
					LOG_RES.logger().debugString("No publish information found for the api with id : " + api.getId());
					continue;
				}
				PublishInfo clonedPublishInfo = new PublishInfo(publishInfo);
				String node = InetAddress.getLocalHost().getHostName();
				boolean isModified = false;
				List<ServiceRegistryPublishInfo> serviceRegistryPublishInfos = clonedPublishInfo.getNodeVsServiceRegistryPublishInfos().get(node);
				if (serviceRegistryPublishInfos == null) {
					LOG_RES.logger().debugString("No publish information found in this node for the api with id : " + api.getId());
					continue;
				}
				for (ServiceRegistryPublishInfo info : serviceRegistryPublishInfos) {
					String serviceRegistryId = info.getServiceRegistryId();
					Alias alias = aliasManager.getAliasById(serviceRegistryId);
					if (alias == null || alias.getType() != AliasType.serviceRegistryAlias) {
						LocalizedMessage msg = LOG_RES.newMessage("0001.0158", new Object[] { serviceRegistryId });
						LOG_RES.logger().infoString(msg);
						continue;
					}
					IServiceRegistry serviceRegistry = ServiceRegistryFactory.buildServiceRegistry((ServiceRegistryModel) alias);
					// An explicit Iterator is used so matching endpoints can be removed during the
					// loop; removing through the list inside a for-each would throw
					// ConcurrentModificationException.
					Iterator<Endpoints> iterator = info.getGatewayEndpoints().iterator();
					while (iterator.hasNext()) {
						Endpoints endpoint = iterator.next();
						String gatewayEndpoint = endpoint.getGatewayEndpoint();
						String searchString = ":" + port + "/";
						if (gatewayEndpoint.contains(searchString)) {
							// SUSPENDED endpoints are already absent from the registry, so they
							// are dropped from the publish info without a registry call.
							if (endpoint.getStatus() == ServiceRegistryPublishInfo.PublishStatus.PUBLISHED) {
								LOG_RES.logger().debugString("Unpublishing the associated endpoint of api id " + api.getId() + " from service registry id " + alias.getId());
								String failureReason = serviceRegistry.deregisterEndpoint(api, endpoint);
								if (failureReason == null) {
									LOG_RES.logger().debugString("Successfully unpublished the endpoint of api id " + api.getId() + " from service registry id " + alias.getId());
								} else {
									LOG_RES.logger().warnString("Delete port " + port + ": Unpublishing the associated endpoint of api id " + api.getId() + " from service registry id " + alias.getId() + " failed.");
									LOG_RES.logger().warnString("Failure details: " + failureReason);
								}
							}
							// The endpoint is removed even when deregistration failed, so a failed
							// registry entry is no longer tracked in the publish info after the
							// port is deleted.
							iterator.remove();
							isModified = true;
						}
					}
				}
				// Any matching endpoint marks the API as modified, so each API with at least one
				// endpoint on the port is saved once and adds one to count.
				if (isModified) {
					publishInfoManager.updatePublishInfo(clonedPublishInfo, publishInfo);
					count++;
				}
			}
			if (count == 0) {
				LOG_RES.logger().infoString("Delete port " + port + ": Unpublishing service registry endpoints complete. No published endpoints with this port found.");
			} else {
				LOG_RES.logger().infoString("Delete port " + port + ": Unpublishing service registry endpoints complete. " + count + " endpoints removed.");
			}
		} catch (Throwable t) {
			// Only the exception message is logged, not the stack trace; the handler returns
			// normally either way.
			LOG_RES.logger().warnString("Delete port " + port + ": Error occurred while unpublishing the associated service registry published endpoints. Error Details: " + t.getMessage());
		}
	}
}
