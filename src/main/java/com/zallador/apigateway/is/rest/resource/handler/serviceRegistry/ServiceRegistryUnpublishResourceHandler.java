/*
 * Unpublishes APIs from service registries for the local host. The PUT handler reads a list of
 * UnpublishInfo and a forceUnpublish flag from the pipeline, then clears the pipeline. For each
 * API it looks up the gateway API and its stored publish info, and works on a copy of the entry
 * for the local host. It calls unRegisterService for each requested registry whose entry exists
 * and is neither NEW nor SUSPENDED, and records one result per registry. It then prunes the copy,
 * and either removes or updates the stored publish info before writing the responses back through
 * the same converter. POST, GET and DELETE throw UnsupportedOperationException.
 */
package com.zallador.apigateway.is.rest.resource.handler.serviceRegistry;

import com.zallador.apigateway.api.model.GatewayAPI;
import com.zallador.apigateway.api.model.alias.Alias;
import com.zallador.apigateway.api.model.alias.ServiceRegistryModel;
import com.zallador.apigateway.api.model.publishApi.PublishInfo;
import com.zallador.apigateway.api.model.publishApi.UnpublishInfo;
import com.zallador.apigateway.api.model.publishApi.UnpublishResponse;
import com.zallador.apigateway.api.model.publishApi.serviceRegistry.ServiceRegistryPublishInfo;
import com.zallador.apigateway.api.model.publishApi.serviceRegistry.ServiceRegistryUnpublishResponse;
import com.zallador.apigateway.api.model.swaggerDoc.ServiceRegistryUnpublishPutResponse;
import com.zallador.apigateway.core.manager.AliasManager;
import com.zallador.apigateway.is.ResourceType;
import com.zallador.apigateway.is.converter.Converter;
import com.zallador.apigateway.is.converter.ConverterFactory;
import com.zallador.apigateway.is.managers.ISServiceManager;
import com.zallador.apigateway.is.rest.resource.handler.IResourceHandler;
import com.zallador.apigateway.is.rest.swagger.annotations.ApiOperation;
import com.zallador.apigateway.is.rest.swagger.annotations.ApiResponse;
import com.zallador.apigateway.is.rest.swagger.annotations.Parameter;
import com.zallador.apigateway.is.rest.swagger.annotations.Path;
import com.zallador.pg.api.IAPIManager;
import com.zallador.pg.exceptions.NotFoundException;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.publish.IPublishInfoManager;
import com.zallador.pg.serviceregistry.IServiceRegistry;
import com.zallador.pg.serviceregistry.ServiceRegistryFactory;
import com.webmethods.sc.LocalizedMessage;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;

import io.swagger.annotations.Authorization;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Handler class for unpublishing from registry
 *
 */
public class ServiceRegistryUnpublishResourceHandler implements IResourceHandler {

	/**
	 * Resolves the numbered messages used below, both for log lines and for failure descriptions
	 * and reasons.
	 */
	private static final PGLoggingResources LOG_RES = new PGLoggingResources(ServiceRegistryUnpublishResourceHandler.class, ILoggerProvider.LoggingFacility.SERVICE_MANAGEMENT);

	@Override
	@Path(value = "/serviceRegistry/unpublish", 
			operations = { @ApiOperation(httpMethod = "PUT", authorizations = { @Authorization("Basic") }, nickname = "unpublishFromServiceRegistry", produces = "application/json", params = { 
					@Parameter(value = "Service registry unpublish payload", name = "body", required = true, paramType = "body", dataType = "com.zallador.apigateway.api.model.swaggerDoc.InputServiceRegistryUnpublish", addExamples = true) }, responses = {
							@ApiResponse(code = 200, message = "Returns the service registry unpublish response", response = ServiceRegistryUnpublishPutResponse.class, addExamples = true), 
							@ApiResponse(code = 401) }) })
	public void handlePutRequest(IData pipeline) throws Exception {

		// The cursor is destroyed in the finally block, so it is released on every exit, including
		// the NotFoundException thrown for an unknown API.
		IDataCursor pipelineCursor = pipeline.getCursor();
		try {
		// The host name is the key into the node map, so only this node's registry entries are
		// read, unregistered or pruned.
		String node = InetAddress.getLocalHost().getHostName();

		Converter unpublishInfoConverter = getUnpublishInfoConverter();
		@SuppressWarnings("unchecked")
		List<UnpublishInfo> unpublishInfos = (List<UnpublishInfo>) unpublishInfoConverter.convertToObject(pipelineCursor);

		// All inputs must be read before the clearPipeline call below, because that call drops
		// them from the pipeline.
		boolean forceUnpublish = IDataUtil.getBoolean(pipelineCursor, "forceUnpublish");

		IPublishInfoManager publishInfoManager = (IPublishInfoManager) BeanConfigUtil.getInstance().getBean("publishInfoManager");
		ISServiceManager serviceManager = (ISServiceManager) BeanConfigUtil.getInstance().getBean("serviceManager");
		IAPIManager apiManager = (IAPIManager) BeanConfigUtil.getInstance().getBean("apiManager");
		AliasManager aliasManager = (AliasManager) BeanConfigUtil.getInstance().getBean("aliasManager");

		// Clearing here leaves only the converted responses in the pipeline as output.
		serviceManager.doInvoke("pub.flow", "clearPipeline", pipeline);

		List<UnpublishResponse> unpublishResponses = new ArrayList<UnpublishResponse>();
		for (UnpublishInfo unpublishInfo : unpublishInfos) {
			String apiId = unpublishInfo.getApiId();
			UnpublishResponse response = new UnpublishResponse();
			List<ServiceRegistryUnpublishResponse> serviceRegistryUnpublishResponses = response.getServiceRegistryUnpublishResponses();

			response.setApiId(apiId);
			GatewayAPI api = apiManager.getApi(apiId);
			// An unknown API ends the whole request. APIs handled earlier in the loop have already
			// had their publish info removed or updated, but no responses are written for them.
			if (api == null) {
				LocalizedMessage msg = LOG_RES.newMessage("0001.0159");
				LOG_RES.logger().infoString(msg);
				throw new NotFoundException(msg.getMessage());
			}

			response.setApiName(api.getApiName());
			response.setApiVersion(api.getApiVersion());

			PublishInfo publishInfo = publishInfoManager.getPublishInfo(apiId);

			PublishInfo clonedPublishInfo = null;
			// Without stored info, the node gets an empty list. Every requested registry then
			// falls into the missing-entry failure, normal pruning removes the node, the map ends
			// up empty, and removePublishInfo is called for the API.
			if (publishInfo != null) {
				// work with a clone instead of the stored object
				clonedPublishInfo = new PublishInfo(publishInfo);
			} else {
				// create an empty publish info for the local node
				HashMap<String, List<ServiceRegistryPublishInfo>> map = new HashMap<String, List<ServiceRegistryPublishInfo>>();
				map.put(node, new ArrayList<ServiceRegistryPublishInfo>());
				clonedPublishInfo = new PublishInfo(apiId, map, new ArrayList());
			}

			List<String> serviceRegistryIds = unpublishInfo.getServiceRegistryIds();
			// This is null when stored info has no entry for this host. No per-registry responses
			// are produced then, but pruning still runs.
			List<ServiceRegistryPublishInfo> serviceRegistryPublishInfos = clonedPublishInfo.getNodeVsServiceRegistryPublishInfos().get(node);
			if (serviceRegistryPublishInfos != null) {
				// Indexing by registry id lets each requested id be looked up directly instead of
				// by scanning the list.
				HashMap<String, ServiceRegistryPublishInfo> idVsSRPublishInfo = publishInfoManager.convertListToMap(serviceRegistryPublishInfos);

				for (String serviceRegistryId : serviceRegistryIds) {
					ServiceRegistryUnpublishResponse srResponse;
					// The alias may be null. validateAlias reports that case, and
					// buildFailureResponse leaves the name unset.
					Alias alias = aliasManager.getAliasById(serviceRegistryId);
					try {
	
						// Validate the Alias. In case of any failure create a meaningful error and add it to response
						String validateResponse = ServiceRegistryPublishResourceHandler.validateAlias(alias, serviceRegistryId);
						// A non-null result is the validation failure reason, and it is reported
						// with the generic description.
						if (validateResponse != null) {
							String str = LOG_RES.newMessage("0007.0040").getMessage();
							serviceRegistryUnpublishResponses.add(buildFailureResponse(serviceRegistryId, alias, str, validateResponse));
							continue;
						}
	
						// The cast relies on validateAlias having accepted the alias as a service
						// registry alias.
						ServiceRegistryModel serviceRegistryAlias = (ServiceRegistryModel) alias;
						ServiceRegistryPublishInfo serviceRegistryPublishInfo = idVsSRPublishInfo.get(serviceRegistryId);
	
						// Validate the status of publish info
						if (serviceRegistryPublishInfo == null || serviceRegistryPublishInfo.getStatus() == ServiceRegistryPublishInfo.PublishStatus.NEW
								|| serviceRegistryPublishInfo.getStatus() == ServiceRegistryPublishInfo.PublishStatus.SUSPENDED) {
	
							LocalizedMessage msg = LOG_RES.newMessage("0001.0160", serviceRegistryAlias.getName());
							LOG_RES.logger().infoString(msg);
	
							String reason = msg.getMessage();
							String description = LOG_RES.newMessage("0007.0031").getMessage();
							
							serviceRegistryUnpublishResponses.add(buildFailureResponse(serviceRegistryId, alias, description, reason));
							continue;
						}
	
						// Invoke unregister service method
						IServiceRegistry serviceRegistry = ServiceRegistryFactory.buildServiceRegistry((ServiceRegistryModel) alias);
						// The registry's own response is used as the result for this id.
						srResponse = serviceRegistry.unRegisterService(api, serviceRegistryPublishInfo, false);
					} catch (Exception e) {
						// Prepare error response in case of exception
						String reason = "Exception occurred while unpublishing from Service Registry. Exception : " + e.getMessage();
						String description = LOG_RES.newMessage("0007.0041").getMessage();
						srResponse = buildFailureResponse(serviceRegistryId, alias, description, reason);
					}
	
					serviceRegistryUnpublishResponses.add(srResponse);
	
				}
			}

			// Pruning runs whatever the outcome of each unregister call was.
			if (forceUnpublish) {
				handleForceUnpublish(clonedPublishInfo, serviceRegistryIds, node);
			} else {
				handleNormalUnpublish(clonedPublishInfo, node);
			}

			// An empty node map means nothing is left to track, so the stored record is deleted.
			// Otherwise the copy replaces the original, which is passed as null when none was
			// stored.
			if (clonedPublishInfo.getNodeVsServiceRegistryPublishInfos().isEmpty()) {
				publishInfoManager.removePublishInfo(clonedPublishInfo.getApiId());
			} else {
				publishInfoManager.updatePublishInfo(clonedPublishInfo, publishInfo);
			}

			unpublishResponses.add(response);
		}

		// The same converter serializes the response list into the now-cleared pipeline.
		unpublishInfoConverter.convertToIData(unpublishResponses, pipelineCursor);
		} finally {
			pipelineCursor.destroy();
		}
	}

	/**
	 * Normal mode removes only NEW entries for this node, whichever registries were requested. For
	 * example, [NEW, PUBLISHED] becomes [PUBLISHED], and [NEW] becomes empty, so the node key is
	 * dropped.
	 */
	private void handleNormalUnpublish(PublishInfo clonedPublishInfo, String node) {
		Map<String, List<ServiceRegistryPublishInfo>> map = clonedPublishInfo.getNodeVsServiceRegistryPublishInfos();
		List<ServiceRegistryPublishInfo> serviceRegistryPublishInfos = map.get(node);

		if (serviceRegistryPublishInfos == null) {
			return;
		}

		// In normal unpublish only remove service registries in new state
		Iterator<ServiceRegistryPublishInfo> iter = serviceRegistryPublishInfos.iterator();
		while (iter.hasNext()) {
			ServiceRegistryPublishInfo next = iter.next();

			// remove new service registry
			if (next.getStatus() == ServiceRegistryPublishInfo.PublishStatus.NEW) {
				iter.remove();
			}
		}

		// Dropping the empty node lets the caller detect an empty map and delete the whole record.
		if (serviceRegistryPublishInfos.isEmpty()) {
			// remove the node if no service registry left in API
			map.remove(node);
		}
	}

	/**
	 * Force mode removes the entries of every requested registry id, regardless of their status or
	 * of whether unregistering succeeded.
	 */
	private void handleForceUnpublish(PublishInfo clonedPublishInfo, List<String> serviceRegistryIds, String node) {

		Map<String, List<ServiceRegistryPublishInfo>> map = clonedPublishInfo.getNodeVsServiceRegistryPublishInfos();
		List<ServiceRegistryPublishInfo> serviceRegistryPublishInfos = map.get(node);

		if (serviceRegistryPublishInfos == null) {
			return;
		}

		// remove all the data pertaining to the service registry
		Iterator<ServiceRegistryPublishInfo> iter = serviceRegistryPublishInfos.iterator();
		while (iter.hasNext()) {
			ServiceRegistryPublishInfo next = iter.next();
			// Requested ids with no entry for this node have no effect.
			if (serviceRegistryIds.contains(next.getServiceRegistryId())) {
				iter.remove();
			}
		}

		if (serviceRegistryPublishInfos.isEmpty()) {
			// remove the node if no service registry left in API
			map.remove(node);
		}

	}

	/**
	 * Builds a result with success false. The registry name is set only when an alias was found.
	 */
	private ServiceRegistryUnpublishResponse buildFailureResponse(String serviceRegistryId, Alias alias, String description, String reason) {
		ServiceRegistryUnpublishResponse srResponse;
		srResponse = new ServiceRegistryUnpublishResponse();
		srResponse.setServiceRegistryId(serviceRegistryId);
		if (alias != null) {
			srResponse.setServiceRegistryName(alias.getName());
		}

		srResponse.setSuccess(false);
		srResponse.setDescription(description);
		srResponse.setFailureReason(reason);
		return srResponse;
	}

	/**
	 * A single converter for SERVICE_REGISTRY_UNPUBLISH handles both the input parsing and the
	 * output writing.
	 */
	private Converter<?, ?> getUnpublishInfoConverter() {
		ConverterFactory convFactory = (ConverterFactory) BeanConfigUtil.getInstance().getBean("converterFactory");
		return (Converter<?, ?>) convFactory.getConverter(ResourceType.SERVICE_REGISTRY_UNPUBLISH);
	}

	/**
	 * Only PUT is supported, so the other methods reject every call.
	 */
	@Override
	public void handlePostRequest(IData pipeline) throws Exception {
		throw new UnsupportedOperationException();
	}

	@Override
	public void handleGetRequest(IData pipeline) throws Exception {
		throw new UnsupportedOperationException();
	}

	@Override
	public int handleDeleteRequest(IData pipeline) throws Exception {
		throw new UnsupportedOperationException();
	}

}
