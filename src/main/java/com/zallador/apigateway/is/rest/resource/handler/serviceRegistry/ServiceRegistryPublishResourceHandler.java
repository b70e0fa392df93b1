/*
 * Publishes gateway APIs to service registries and reports, per API, which registries it is
 * published to, using the local host name as the node key. A PUT converts the pipeline into
 * publish payloads and unregisters this node's earlier registrations for the requested registries.
 * It then registers the API with each requested registry, stores a merged publish record and
 * writes per-registry results back to the pipeline. A GET builds one entry per configured registry
 * for a single API, seeding unpublished registries with the API's current gateway endpoints and
 * pruning stale endpoints from published ones. Manager beans are fetched from BeanConfigUtil on
 * every request, and DELETE and POST are refused.
 */
package com.zallador.apigateway.is.rest.resource.handler.serviceRegistry;

import com.zallador.apigateway.api.model.GatewayAPI;
import com.zallador.apigateway.api.model.alias.Alias;
import com.zallador.apigateway.api.model.alias.AliasType;
import com.zallador.apigateway.api.model.alias.ServiceRegistryModel;
import com.zallador.apigateway.api.model.publishApi.PublishInfo;
import com.zallador.apigateway.api.model.publishApi.PublishPayload;
import com.zallador.apigateway.api.model.publishApi.PublishResponse;
import com.zallador.apigateway.api.model.publishApi.serviceRegistry.Endpoints;
import com.zallador.apigateway.api.model.publishApi.serviceRegistry.ServiceRegistryPublishInfo;
import com.zallador.apigateway.api.model.publishApi.serviceRegistry.ServiceRegistryPublishResponse;
import com.zallador.apigateway.api.model.publishApi.serviceRegistry.ServiceRegistryUnpublishResponse;
import com.zallador.apigateway.api.model.swaggerDoc.ServiceRegistryPublishGetResponse;
import com.zallador.apigateway.api.model.swaggerDoc.ServiceRegistryPublishPutResponse;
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
import com.zallador.pg.serviceregistry.IServiceRegistryManager;
import com.zallador.pg.serviceregistry.ServiceRegistryFactory;
import com.webmethods.sc.LocalizedMessage;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;

import io.swagger.annotations.Authorization;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Holds no per-request state apart from the static log resources, so each request works only with
 * the beans and objects it fetches itself.
 */
public class ServiceRegistryPublishResourceHandler implements IResourceHandler {

    /** Log resources */
    private static final PGLoggingResources LOG_RES = new PGLoggingResources(ServiceRegistryPublishResourceHandler.class, ILoggerProvider.LoggingFacility.SERVICE_MANAGEMENT);
    
	/**
	 * Payloads are handled in order. A missing API throws NotFoundException and ends the whole
	 * request, even though records for earlier payloads may already be stored. Problems with a
	 * single registry only add a failure entry to that payload's response.
	 */
	@Override
	@Path(value = "/serviceRegistry/publish", operations = @ApiOperation(httpMethod = "PUT", authorizations  = {@Authorization(value = "Basic")}, 
			nickname = "publishToServiceRegistry", produces = "application/json", params =@Parameter(value = "Service registry publish payload",required = true, 
			paramType = "body", name = "body", dataType = "com.zallador.apigateway.api.model.swaggerDoc.InputServiceRegistryPublish", 
			addExamples = true), responses = { 
				@ApiResponse(code = 200, message = "Returns the status of the publish operations given in the request.", response= ServiceRegistryPublishPutResponse.class, addExamples = true),
				@ApiResponse(code = 400, message = "This status code indicates an invalid request body" ),
				@ApiResponse(code = 404, message = "This status code indicates that API with given apiId is not found in API Gateway" ),
				@ApiResponse(code = 401) }))
	public void handlePutRequest(IData pipeline) throws Exception{

		IDataCursor pipelineCursor = pipeline.getCursor();

		Converter publishInfoConverter = getPublishInfoConverter();
		// The body must be read before clearPipeline at the next step empties the pipeline, which
		// is then reused to carry the response.
		List<PublishPayload> publishPayloads = (List<PublishPayload>) publishInfoConverter.convertToObject(pipelineCursor);
		IPublishInfoManager publishInfoManager = (IPublishInfoManager) BeanConfigUtil.getInstance().getBean("publishInfoManager");

		ISServiceManager serviceManager = (ISServiceManager)BeanConfigUtil.getInstance().getBean("serviceManager");
		IAPIManager apiManager = (IAPIManager)BeanConfigUtil.getInstance().getBean("apiManager");
		AliasManager aliasManager = (AliasManager)BeanConfigUtil.getInstance().getBean("aliasManager");
		serviceManager.doInvoke("pub.flow", "clearPipeline", pipeline);
		
		// One slot per payload, filled in payload order through index.
		PublishResponse[] responses = new PublishResponse[publishPayloads.size()];
		int index = 0;
		for(PublishPayload publishPayload : publishPayloads) {
			PublishResponse response = new PublishResponse();
			response.setApiId(publishPayload.getApiId());
			
			String apiId = publishPayload.getApiId();
			GatewayAPI api = apiManager.getApi(apiId);
			if(api == null) {
				LocalizedMessage msg = LOG_RES.newMessage("0001.0159");
				LOG_RES.logger().infoString(msg);
				throw new NotFoundException(msg.getMessage());
			}
			response.setApiName(api.getApiName());
			response.setApiVersion(api.getApiVersion());
			
			// The stored record is looked up by the payload's entity id. Null means nothing was
			// recorded yet, which later selects create rather than update.
			PublishInfo oldPublishInfo = publishInfoManager.getPublishInfo(publishPayload.getEntityId());
			PublishInfo clonedOldPublishInfo = null;
			List<ServiceRegistryPublishInfo> serviceRegistryPublishInfos = publishPayload.getServiceRegistryPublishInfo();
			// Publish records keep a separate registry list per host name, so only this node's
			// list is read, trimmed or replaced.
			String node = InetAddress.getLocalHost().getHostName();
			
			if(oldPublishInfo != null) {
				// The copy is changed and then saved against the untouched original, which
				// updatePublishInfo receives as the previous state.
				clonedOldPublishInfo = new PublishInfo(oldPublishInfo);
				// Only earlier entries whose registry id appears in this request are unregistered.
				// Registries the request does not name keep their earlier publication.
				HashMap<String, ServiceRegistryPublishInfo> serviceRegistriesToUnpublish = publishInfoManager.convertListToMap(serviceRegistryPublishInfos);
				// Entries that unregister successfully are removed from the copy's list for this
				// node, and the trimmed copy is saved before any new registration. Exceptions here
				// are outside the per-registry try, so they end the request.
				unpublishOldEndpoints(clonedOldPublishInfo, aliasManager, api, serviceRegistriesToUnpublish, node);
				publishInfoManager.updatePublishInfo(clonedOldPublishInfo, oldPublishInfo);
			}

			// Results are added straight into the response's own list.
			List<ServiceRegistryPublishResponse> srResponses = response.getServiceRegistryPublishResponses();
			for(ServiceRegistryPublishInfo serviceRegistryPublishInfo : serviceRegistryPublishInfos) {
				String serviceRegistryId = serviceRegistryPublishInfo.getServiceRegistryId();
				Alias alias = aliasManager.getAliasById(serviceRegistryId);
				ServiceRegistryPublishResponse srResponse;
				try {

					// For an inactive API, each requested registry gets a failure entry. The
					// continue skips the shared add below, since the entry is already added here.
					if(!api.getIsActive()) {
						String apiName = api.getApiName();
						LOG_RES.logger().error("0001.0155", apiName);
						LocalizedMessage msg = LOG_RES.newMessage("0001.0155", new Object[]{apiName});
						LOG_RES.logger().infoString(msg);
						String description = LOG_RES.newMessage("0007.0032", new Object[0]).getMessage();
						srResponses.add(buildFailureResponse(serviceRegistryId, alias, description, msg.getMessage()));
						continue;
					}

					// A non-null result means the id has no alias or its alias is not a service
					// registry alias.
					String validateResponse = validateAlias(alias, serviceRegistryId);
					if(validateResponse != null) {
						String description = LOG_RES.newMessage("0007.0040", new Object[0]).getMessage();
						srResponses.add(buildFailureResponse(serviceRegistryId, alias, description, validateResponse));
						continue;
					}

					// The cast relies on validateAlias having confirmed the alias type just above.
					IServiceRegistry serviceRegistry = ServiceRegistryFactory.buildServiceRegistry((ServiceRegistryModel) alias);
					// Fills empty gateway endpoints before registering. The change is made on the
					// request's own info, which is later stored as this node's list.
					handleBulkPublish(apiManager, api, serviceRegistryPublishInfo);
					srResponse = serviceRegistry.registerService(api, serviceRegistryPublishInfo, false);
				}
				catch(Exception e) {
					LocalizedMessage msg = LOG_RES.newMessage("0001.0157", new Object[]{e.getMessage()});
					LOG_RES.logger().infoString(msg);
					String description = LOG_RES.newMessage("0007.0035", new Object[0]).getMessage();
					srResponse = buildFailureResponse(serviceRegistryId, alias, description, msg.getMessage());
				}
				srResponses.add(srResponse);
			}

			if(oldPublishInfo == null) {
				// First publish for this entity: the record is built from the payload for this
				// node only.
				PublishInfo clonedNewPublishInfo = new PublishInfo(publishPayload, node);
				publishInfoManager.createPublishInfo(clonedNewPublishInfo);
			}
			else {
				// This node's list becomes the requested infos, and merging re-adds old entries
				// for registries not requested. Example: old list [A, B] and request [B, C]; B
				// unregisters, so the trimmed old list is [A]; the new list is [B, C] and merging
				// makes it [B, C, A].
				PublishInfo clonedNewPublishInfo = new PublishInfo(clonedOldPublishInfo);
				clonedNewPublishInfo.getNodeVsServiceRegistryPublishInfos().put(node, publishPayload.getServiceRegistryPublishInfo());
				mergeOldToNewSRPublishInfo(clonedNewPublishInfo, clonedOldPublishInfo, publishInfoManager, node);
				publishInfoManager.updatePublishInfo(clonedNewPublishInfo, clonedOldPublishInfo);
			}
			responses[index++] = response;
		}

		// Writes every payload's response into the pipeline cleared earlier. The cursor is
		// destroyed only after this write.
		publishInfoConverter.convertToIDataArray(responses, pipelineCursor);

		pipelineCursor.destroy();
	}

	/**
	 * The registry name is set only when the alias resolved. Every result built here has success
	 * false.
	 */
	private ServiceRegistryPublishResponse buildFailureResponse(String serviceRegistryId, Alias alias, String description, String reason)
	{
		ServiceRegistryPublishResponse srResponse = new ServiceRegistryPublishResponse();
		srResponse.setServiceRegistryId(serviceRegistryId);
		if(alias != null) {
			srResponse.setServiceRegistryName(alias.getName());
		}
		srResponse.setSuccess(false);
		srResponse.setDescription(description);
		srResponse.setFailureReason(reason);
		return srResponse;
	}

	/**
	 * Acts only when the request gave no gateway endpoints; it then adds every current endpoint of
	 * the API. A null endpoint array from the API manager leaves the set empty.
	 */
	private void handleBulkPublish(
			IAPIManager apiManager,
			GatewayAPI api,
			ServiceRegistryPublishInfo serviceRegistryPublishInfo) throws Exception {

		Set<Endpoints> gatewayEndpoints = serviceRegistryPublishInfo.getGatewayEndpoints();
		if(gatewayEndpoints.isEmpty()) {
			String gatewayEndpointUris[] = apiManager.getGatewayEndPoints(api);
			if(gatewayEndpointUris == null) {
				return;
			}
			for(String gatewayEndpointUri : gatewayEndpointUris) {
				Endpoints endpoint = new Endpoints();
				endpoint.setGatewayEndpoint(gatewayEndpointUri);
				gatewayEndpoints.add(endpoint);
			}
		}
	}

	/**
	 * Returns null when the alias exists and is a service registry alias. Otherwise it logs the
	 * localized message and returns that message, which callers use as the failure reason.
	 */
	public static String validateAlias(Alias alias, String serviceRegistryId) {
		if(alias == null || alias.getType() != AliasType.serviceRegistryAlias)
		{
			LocalizedMessage msg = LOG_RES.newMessage("0001.0158", new Object[]{serviceRegistryId});
			LOG_RES.logger().infoString(msg);
			return msg.getMessage();
		}

		return null;
	}
	
	/**
	 * Unregisters this node's earlier entries whose registry id is in the map. It removes them
	 * through the iterator only when unregistering succeeds, so entries that fail or whose alias
	 * is missing or invalid stay in the list. A node with no entries is left unchanged.
	 */
	private void unpublishOldEndpoints(
			PublishInfo oldPublishInfo,
			AliasManager aliasManager,
			GatewayAPI api,
			Map<String, ServiceRegistryPublishInfo> serviceRegistriesToUnpublish,
			String node) throws Exception {
		

		List<ServiceRegistryPublishInfo> serviceRegistryPublishInfos = oldPublishInfo.getNodeVsServiceRegistryPublishInfos().get(node);
		if(serviceRegistryPublishInfos == null) {
			return;
		}
		
		Iterator<ServiceRegistryPublishInfo> iterator = serviceRegistryPublishInfos.iterator();
		while(iterator.hasNext()) {
			ServiceRegistryPublishInfo serviceRegistryPublishInfo = iterator.next();
			String serviceRegistryId = serviceRegistryPublishInfo.getServiceRegistryId();	

			if(serviceRegistriesToUnpublish.get(serviceRegistryId) == null) {
				continue;
			}

			Alias alias = aliasManager.getAliasById(serviceRegistryId);
			if(validateAlias(alias, serviceRegistryId) != null) {
				continue;
			}

			IServiceRegistry serviceRegistry = ServiceRegistryFactory.buildServiceRegistry((ServiceRegistryModel) alias);			
			ServiceRegistryUnpublishResponse response = serviceRegistry.unRegisterService(api, serviceRegistryPublishInfo, false);
			
			if(response.isSuccess()) {
				// Iterator.remove lets the list shrink during the loop without a
				// ConcurrentModificationException.
				iterator.remove();
			}
		}
	}
	
	/**
	 * Read-only for stored data: it works on copies of this node's entries, and the view it
	 * returns is never saved.
	 */
	@Override
	@Path(value = "/serviceRegistry/publish", operations = @ApiOperation(httpMethod = "GET", authorizations  = {@Authorization(value = "Basic")}, 
			nickname = "getServiceRegistryPublishInfo", value = "Retrieve the service registry publish information for the API",
			produces = "application/json", params =@Parameter( value = "API Id of the API for which ServiceRegistryPublishInfo is to be fetched",
			required = true, paramType = "query", name = "apiId", dataType = "string", example = "353bd366-47d4-4703-aecf-9cb40cdcc864"), responses = { 
				@ApiResponse(code = 200, message = "Returns the service registry publish info for the API", response= ServiceRegistryPublishGetResponse.class, addExamples = true),
				@ApiResponse(code = 404, message = "This status code indicates that Publish Info for the apiId specified is not found in API Gateway" ),
				@ApiResponse(code = 401) }))
	public void handleGetRequest(IData pipeline) throws Exception {

		//****************** Logic ******************//
		//0. Get the api from the apiId
		//1. get all the service registries, publish info
		//2. Lookup in the publish info, all the service registries which are already published
	
		IDataCursor pipelineCursor = pipeline.getCursor();
		// apiId must be read before clearPipeline below removes it.
		String apiId = IDataUtil.getString(pipelineCursor, "apiId");

		String node = InetAddress.getLocalHost().getHostName();
		
		ISServiceManager serviceManager = (ISServiceManager)BeanConfigUtil.getInstance().getBean("serviceManager");
		IAPIManager apiManager = (IAPIManager)BeanConfigUtil.getInstance().getBean("apiManager");
		serviceManager.doInvoke("pub.flow", "clearPipeline", pipeline);
		IPublishInfoManager publishInfoManager = (IPublishInfoManager) BeanConfigUtil.getInstance().getBean("publishInfoManager");
		IServiceRegistryManager serviceRegistryManager = (IServiceRegistryManager) BeanConfigUtil.getInstance().getBean("serviceRegistryManager");
		
		GatewayAPI api = apiManager.getApi(apiId);		
		if(api == null) {
			LocalizedMessage msg = LOG_RES.newMessage("0001.0159");
			LOG_RES.logger().infoString(msg);
            throw new NotFoundException(msg.getMessage());
		}

		String[] gatewayEndpointUris = apiManager.getGatewayEndPoints(api);
		if(gatewayEndpointUris == null) {
			// A null endpoint list is treated as empty, so every stored endpoint is pruned below.
			gatewayEndpointUris = new String[0];
		}
		List<String> gatewayEndpointUriList = Arrays.asList(gatewayEndpointUris);
		
		List<IServiceRegistry> allServiceRegistries = serviceRegistryManager.getAllServiceRegistries();
		// Unlike PUT, the record is looked up by apiId here.
		PublishInfo publishInfo = publishInfoManager.getPublishInfo(apiId);
		Converter publishInfoConverter = getPublishInfoConverter();
		PublishPayload clonedPublishPayload;
		
		if(publishInfo == null) {
			clonedPublishPayload = new PublishPayload(apiId, new ArrayList<ServiceRegistryPublishInfo>(), new ArrayList<>());
		}
		else {
			// Copies this node's entries so the edits below never reach the stored record.
			List<ServiceRegistryPublishInfo> clonedList = new ArrayList<>();
			List<ServiceRegistryPublishInfo> infos = publishInfo.getNodeVsServiceRegistryPublishInfos().get(node);
			if(infos != null) {
				for(ServiceRegistryPublishInfo info : infos){
					ServiceRegistryPublishInfo clonedObject = new ServiceRegistryPublishInfo(info);
					clonedList.add(clonedObject);
				}
			}			
			clonedPublishPayload = new PublishPayload(apiId, clonedList, new ArrayList<>());
		}
		List<ServiceRegistryPublishInfo> serviceRegistryPublishInfos = clonedPublishPayload.getServiceRegistryPublishInfo();
		// The map points at the same copied objects as the list, so edits made through the map
		// show up in the returned payload.
		HashMap<String, ServiceRegistryPublishInfo> serviceRegistryIdVsPublishInfo = publishInfoManager.convertListToMap(serviceRegistryPublishInfos);
		
		HashSet<String> serviceRegistryIds = new HashSet<>();
		// Every configured registry gets an entry. The ids collected here drive the pruning pass
		// after this loop.
		for(IServiceRegistry serviceRegistry : allServiceRegistries) {
			String id = serviceRegistry.getServiceRegistryModel().getId();
			serviceRegistryIds.add(id);
			ServiceRegistryPublishInfo serviceRegistryPublishInfo = serviceRegistryIdVsPublishInfo.get(id);
			String name = serviceRegistry.getServiceRegistryModel().getName();
			if(serviceRegistryPublishInfo == null) {
				// Not yet published to this registry: a new entry listing every current gateway
				// endpoint.
				constructSRPublishInfo(gatewayEndpointUris, serviceRegistryPublishInfos, id, name);
			}
			else {
				Set<Endpoints> gatewayEndpoints = serviceRegistryPublishInfo.getGatewayEndpoints();
				if(gatewayEndpointUris != null) {
					// Adds current endpoints that are missing, then drops those no longer current
					// and clears the stored publish payload on the rest. Example: stored {e1, e2}
					// with current [e2, e3] becomes {e1, e2, e3}, then {e2, e3}.
					addMissingEndpointsToSRInfo(gatewayEndpoints, gatewayEndpointUris);
				}
				Iterator<Endpoints> iterator = gatewayEndpoints.iterator();
				while(iterator.hasNext()) {
					Endpoints endpoint = iterator.next();
					if(!gatewayEndpointUriList.contains(endpoint.getGatewayEndpoint())) {
						iterator.remove();
						continue;
					}
					endpoint.setServiceRegistryPublishPayload(null);
				}
				// The name is refreshed from the registry model, so a renamed registry shows its
				// current name.
				serviceRegistryPublishInfo.setName(name);
			}
		}
		
		// Drops entries whose registry is no longer configured.
		Iterator<ServiceRegistryPublishInfo> infoIterator = serviceRegistryPublishInfos.iterator();
		while(infoIterator.hasNext()) {
			if(!serviceRegistryIds.contains(infoIterator.next().getServiceRegistryId())) {
				infoIterator.remove();
			}
		}
		publishInfoConverter.convertToIData(clonedPublishPayload, pipelineCursor);
		pipelineCursor.destroy();
	}

	/**
	 * Whether an endpoint counts as already present depends on how Endpoints defines equality,
	 * because the check uses Set.contains on a new object.
	 */
	private void addMissingEndpointsToSRInfo(
			Set<Endpoints> gatewayEndpoints, 
			String[] gatewayEndpointUris) {
		for(String gatewayEndpointUri : gatewayEndpointUris) {
			
			Endpoints endpoint = new Endpoints();
			endpoint.setGatewayEndpoint(gatewayEndpointUri);
			
			if(!gatewayEndpoints.contains(endpoint)) {
				gatewayEndpoints.add(endpoint);
			}
		}
	}

	/**
	 * The info is added to the list before it is filled. Because it is the same object, the later
	 * setters still apply to the listed entry. A null array leaves it with no endpoints.
	 */
	private void constructSRPublishInfo(String[] gatewayEndpointUris,
			List<ServiceRegistryPublishInfo> serviceRegistryPublishInfos, String id, String name) {
		ServiceRegistryPublishInfo info = new ServiceRegistryPublishInfo();
		serviceRegistryPublishInfos.add(info);
		info.setServiceRegistryId(id);
		info.setName(name);
		if(gatewayEndpointUris == null) {
			return;
		}
		Set<Endpoints> gatewayEndpoints = info.getGatewayEndpoints();
		for(String endpoint : gatewayEndpointUris) {
			Endpoints gatewayEndpoint = new Endpoints();
			gatewayEndpoint.setGatewayEndpoint(endpoint);
			gatewayEndpoints.add(gatewayEndpoint);
		}
	}

	/**
	 * DELETE is not supported on this resource.
	 */
	@Override
	public int handleDeleteRequest(IData pipeline) throws Exception {
		throw new UnsupportedOperationException();
	}

	/**
	 * POST is not supported on this resource.
	 */
	@Override
	public void handlePostRequest(IData pipeline) throws Exception {
		throw new UnsupportedOperationException();
	}
	
	/**
	 * The same service-registry-publish converter both reads PUT bodies and writes the responses
	 * for both operations.
	 */
	private Converter getPublishInfoConverter() {
		ConverterFactory convFactory = (ConverterFactory)BeanConfigUtil.getInstance().getBean("converterFactory");
        return convFactory.getConverter(ResourceType.SERVICE_REGISTRY_PUBLISH);
	}

	/**
	 * Keeps every new entry and appends old entries whose registry id is missing from the new
	 * list, so new entries win for duplicate ids. An old list that is null or empty adds nothing.
	 * An empty new map takes the whole old list.
	 */
	private void mergeOldToNewSRPublishInfo(PublishInfo newPublishInfo, PublishInfo oldPublishInfo, IPublishInfoManager publishInfoManager, String node) {
		List<ServiceRegistryPublishInfo> oldServiceRegistryPublishInfos = oldPublishInfo.getNodeVsServiceRegistryPublishInfos().get(node);
		List<ServiceRegistryPublishInfo> newServiceRegistryPublishInfos = newPublishInfo.getNodeVsServiceRegistryPublishInfos().get(node);
		if(oldServiceRegistryPublishInfos == null || oldServiceRegistryPublishInfos.isEmpty()) {
			return ;
		}
		HashMap<String, ServiceRegistryPublishInfo> newIdVsInfoMap = publishInfoManager.convertListToMap(newServiceRegistryPublishInfos);
		if(newIdVsInfoMap.isEmpty()) {
			newServiceRegistryPublishInfos.addAll(oldServiceRegistryPublishInfos);
			return;
		}
		for(ServiceRegistryPublishInfo oldInfo : oldServiceRegistryPublishInfos) {
			if(newIdVsInfoMap.get(oldInfo.getServiceRegistryId()) == null) {
				newServiceRegistryPublishInfos.add(oldInfo);
			}
		}
	}

}
