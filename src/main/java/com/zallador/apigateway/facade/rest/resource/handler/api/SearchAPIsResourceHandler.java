/*
 * Serves search requests for gateway entities. The pipeline is converted into a SearchContext and
 * run through the search manager. Any APIs found are sorted and flagged as published or not
 * published to a service registry on this host, and each is passed through APIDeployments. The
 * whole response is then written back into the same pipeline. The persistence factory is fetched
 * lazily and kept in a static field. Only POST is handled; the other verbs throw
 * UnsupportedOperationException.
 */
package com.zallador.apigateway.facade.rest.resource.handler.api;

import com.zallador.apigateway.api.model.GatewayAPI;
import com.zallador.apigateway.api.model.GatewayEntityType;
import com.zallador.apigateway.api.model.publishApi.PublishInfo;
import com.zallador.apigateway.api.model.publishApi.serviceRegistry.ServiceRegistryPublishInfo;
import com.zallador.apigateway.core.api.deployments.APIDeployments;
import com.zallador.apigateway.core.manager.SearchManager;
import com.zallador.apigateway.core.search.SearchContext;
import com.zallador.apigateway.is.ResourceType;
import com.zallador.apigateway.is.converter.Converter;
import com.zallador.apigateway.is.converter.ConverterFactory;
import com.zallador.apigateway.is.rest.resource.handler.IResourceHandler;
import com.zallador.apigateway.persistence.IGatewayRepository;
import com.zallador.apigateway.persistence.IPersistenceHandlerFactory;
import com.zallador.apigateway.persistence.query.GatewayQuery;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.utils.CollectionUtils;
import com.wm.data.IData;
import com.wm.data.IDataCursor;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

public class SearchAPIsResourceHandler  implements IResourceHandler {
	
	/**
	 * Set on first call to getPersistenceHandlerFactory and shared by every instance of this
	 * handler.
	 */
	private static IPersistenceHandlerFactory persistenceHandlerFactory = null;

	/**
	 * The cursor is used twice: first to read the search criteria, then to write the response. It
	 * is destroyed only after the last write.
	 */
	@Override
	public void handlePostRequest(final IData pipeline) throws Exception {
		final IDataCursor pipelineCursor = pipeline.getCursor();
		final SearchManager mgr  = (SearchManager) BeanConfigUtil.getInstance().getBean("searchManager");
		final Converter converter = getConverter();		
		SearchContext searchContext = (SearchContext) converter.convertToObject(pipelineCursor);
		Map<String, Object> response = mgr.search(searchContext);
		// The response map may hold other entries besides "api". Those entries are not touched
		// here and reach the output converter unchanged.
		List<GatewayAPI> apis = (List<GatewayAPI>) response.get("api");
		// A missing or empty API list skips enrichment, but the response is still converted below.
		if(CollectionUtils.neitherNullNorEmpty(apis)) {
			// Sorting happens in place, so the list written to the response carries the
			// comparator's order.
			apis.sort(GatewayAPI.API_NAME_AND_SYSTEM_VERSION_COMPARATOR);			
			// Collecting the ids lets one repository query cover all APIs instead of one lookup
			// per API.
			List<String> apiIds = apis.parallelStream().map(GatewayAPI::getEntityId).collect(Collectors.toList());
			Map<String, Boolean> apisPublishedToRegistry = getApisPublishedToRegistry(apiIds);
			for (GatewayAPI api : apis) {				
				// The map holds only true entries, so an absent key means not published. The null
				// check has to run before unboxing, or a null would throw a NullPointerException.
				if(apisPublishedToRegistry.get(api.getId()) != null && apisPublishedToRegistry.get(api.getId())) {
					api.setPublishedToRegistry(true);
				}
				else {
					api.setPublishedToRegistry(false);
				}
				APIDeployments apiDeployments = new APIDeployments(api);
				apiDeployments.addApiDeployments();
			}
		}
		
		// The response, now carrying the registry flags, is written back using the same
		// SearchContext that drove the search.
		converter.convertToIData(response, pipelineCursor, searchContext);
		pipelineCursor.destroy();
	}
	
	/**
	 * Returns, for the given API ids, those that have a published service registry entry on this node.
	 *
	 * @param apiIds ids of the APIs to check
	 * @return map of API id to true for every API published to a service registry
	 * @throws UnknownHostException if the local host name cannot be resolved
	 */
	public Map<String, Boolean> getApisPublishedToRegistry(List<String> apiIds) throws UnknownHostException {
		// This machine's host name picks which node entry of each PublishInfo is inspected. Other
		// nodes' publications are ignored.
		String node = InetAddress.getLocalHost().getHostName();
		// A concurrent map is needed because the parallel stream below writes to it from several
		// threads.
		Map<String, Boolean> result = new ConcurrentHashMap<>();
		// Joining with "|" builds a regex alternation on apiId, so ids a and b become "a|b" and
		// match either record.
		String value = String.join("|", apiIds);
		GatewayQuery.RegexQuery<PublishInfo> regexQuery = (GatewayQuery.RegexQuery<PublishInfo>) ((GatewayQuery.KeyValueQuery.KeyValueQueryBuilder) new GatewayQuery.KeyValueQuery.KeyValueQueryBuilder(new GatewayQuery.RegexQuery())
                .withKey("apiId"))
                .withValue(value)
                .build();
		GatewayQuery.RootQuery<PublishInfo> rootQuery = new GatewayQuery.RootQuery.RootQueryBuilder().withQuery(regexQuery).build();
		IGatewayRepository<PublishInfo> repository = getPersistenceHandlerFactory().getRepository(GatewayEntityType.PUBLISH_INFO);
		List<PublishInfo> records = repository.findRecords(rootQuery);
		if(CollectionUtils.neitherNullNorEmpty(records)) {
			records.parallelStream().forEach(publishInfo -> {
				if(publishInfo == null)
					return;
				// Looks up the registry publish entries recorded for this node only. A record with
				// none for this node is skipped.
				List<ServiceRegistryPublishInfo> serviceRegistryPublishInfos = publishInfo.getNodeVsServiceRegistryPublishInfos().get(node);
				if(serviceRegistryPublishInfos == null)
					return;
				for (ServiceRegistryPublishInfo info : serviceRegistryPublishInfos) {
					// One PUBLISHED entry is enough to mark the API. An API whose entries are all
					// in other states gets no key, which the caller reads as false.
					if(info.getStatus() == ServiceRegistryPublishInfo.PublishStatus.PUBLISHED) {
						result.put(publishInfo.getApiId(), true);
						break;
					}
				}
			});
		}
		
		// Only true values are ever stored, and the map is empty when no records match.
		return result;
	}
	
	/**
	 * The SEARCH converter is looked up from the bean container on every call.
	 */
	private static Converter getConverter(){
		ConverterFactory convFactory = (ConverterFactory) BeanConfigUtil.getInstance().getBean("converterFactory");
		return convFactory.getConverter(ResourceType.SEARCH);
	}

	/**
	 * Searches are handled only through POST.
	 */
	@Override
	public void handlePutRequest(IData pipeline) throws Exception {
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
	
	/**
	 * The bean lookup happens once, and the result is cached in the static field for later calls.
	 */
	private IPersistenceHandlerFactory getPersistenceHandlerFactory() {
		if(persistenceHandlerFactory == null) {
			persistenceHandlerFactory = (IPersistenceHandlerFactory) BeanConfigUtil.getInstance().getBean("persistenceHandlerFactory");
		}
		return persistenceHandlerFactory;
	}

}
