/*
 * Looks up an API id from its name and version, then reads or clears entries in the shared service
 * result cache whose virtualServiceName field equals that API id. getAPIId queries the API manager
 * for all APIs with the given name and matches the version in memory. getCacheDetails and
 * resetCacheData both find their keys with the same equals query on the cache, so they act on the
 * same set of entries. The API manager is fetched from the bean registry when each instance is
 * built.
 */
package com.zallador.apigateway.core.manager;

import com.zallador.apigateway.api.model.GatewayAPI;
import com.zallador.apigateway.core.api.apis.BaseGatewayAPI;
import com.zallador.apigateway.core.persistence.handlers.SRCPersistenceHandler;
import com.zallador.apigateway.persistence.query.GatewayQuery;
import com.zallador.pg.cache.ServiceResultPayloadUnit;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.pgmen.cache.CacheManager;
import com.zallador.pg.pgmen.cache.IGenericCache;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class SRCManager  {

	SRCPersistenceHandler srcPersistenceHandler;

	private static final PGLoggingResources LOG_RES = new PGLoggingResources(SRCManager.class,
			ILoggerProvider.LoggingFacility.MEN_CACHE);

	public static final String BEAN_NAME = "srcManager";

	public static final String API_NAME = "apiName";

	public static final String API_VERSION = "apiVersion";
	
	public static final String vsName = "virtualServiceName";


	APIManager apiManager = (APIManager) BeanConfigUtil.getInstance().getBean("apiManager");

	SRCManager() {
	}

	public SRCPersistenceHandler getSrcPersistenceHandler() {
		return srcPersistenceHandler;
	}

	public void setSrcPersistenceHandler(SRCPersistenceHandler srcPersistenceHandler) {
		this.srcPersistenceHandler = srcPersistenceHandler;
	}
	
	/**
	 * Only name, id, type and version are loaded for each matching API. The first one whose
	 * version equals apiversion wins. If no API has that version, the result is null.
	 */
	public String getAPIId(String apiname, String apiversion) {
		
		GatewayQuery.RootQuery<GatewayAPI> apiRootQuery= new GatewayQuery.RootQuery.RootQueryBuilder().withQuery(
				
				new GatewayQuery.KeyValueQuery.KeyValueQueryBuilder<>(new GatewayQuery.EqualsQuery<GatewayAPI>())
						
						.withValue(apiname)

						.withKey(API_NAME)

						.build())

				.includeField("apiName")

				.includeField("id")

				.includeField("type")

				.includeField("apiVersion")

				.build();

		Collection<BaseGatewayAPI> apiCollection = apiManager.getAPIByQuery(apiRootQuery);
		List<BaseGatewayAPI> apiList = new ArrayList<>(apiCollection);

		for(int i=0;i<apiList.size();i++)
		{
			BaseGatewayAPI api = apiList.get(i);
			if (api.getApiVersion().equals(apiversion))
				return api.getId();
		}

		return null;
	}
	
	/**
	 * Returns null when no cache key matches. It returns an empty list when keys match but all of
	 * their entries have expired.
	 */
	public ArrayList<ServiceResultPayloadUnit> getCacheDetails(String apiId)
	{
		IGenericCache<ServiceResultPayloadUnit> resultCache = CacheManager.instance().getServiceResultCache();
		List<String> resultKeys = resultCache.executeEqualsQuery(vsName, apiId);
		if (!resultKeys.isEmpty()) {
			ArrayList<ServiceResultPayloadUnit> cacheValues = new ArrayList<>();
			for (String resultKey : resultKeys) {
					// The value is read before the expiry check, but it is kept only if that check
					// reports the entry as unexpired.
					ServiceResultPayloadUnit resultValue = resultCache.get(resultKey);
				boolean expired = false;
				try {
					expired = resultCache.isExpired(resultKey);
				} catch (IllegalStateException | NullPointerException e) {
					// The element may have expired.
					expired = true;
				}
				if (!expired) {
					cacheValues.add(resultValue);
				}
			}
			return cacheValues;
		}
		return null;
	}
	
	/**
	 * Removes every cached result tied to this API id, with no expiry check, and logs each removed
	 * key at debug level. When nothing matches, it does nothing.
	 */
	public void resetCacheData(String apiId)
	{
		IGenericCache<ServiceResultPayloadUnit> resultCache = CacheManager.instance().getServiceResultCache();
		List<String> resultKeys = resultCache.executeEqualsQuery(vsName, apiId);
		if (!resultKeys.isEmpty()) {
			for (String resultKey : resultKeys) {
					resultCache.remove(resultKey);
					LOG_RES.logger().debug("Removing service result cache element with key " + resultKey);
			}
		}
	}


}
