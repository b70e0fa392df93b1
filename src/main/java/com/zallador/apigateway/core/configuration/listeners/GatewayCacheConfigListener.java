/*
 * Rebuilds the gateway caches whose settings changed in the "cache" configuration. onUpdate uses
 * Jackson to convert the raw "gatewayCacheConfigList" entries of the new configuration, and of the
 * old one when present, into GatewayCacheConfig objects. It keeps the new entries that are absent
 * from the old list. For each of these it fills in record count and cache name from a fresh
 * config, creates a new cache and reloads all entities of that type.
 */
package com.zallador.apigateway.core.configuration.listeners;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.zallador.apigateway.api.events.GatewayEventListener;
import com.zallador.apigateway.api.model.configuration.Configuration;
import com.zallador.apigateway.cache.GatewayCacheConfig;
import com.zallador.apigateway.core.persistence.handlers.base.GatewayCacheFactory;
import com.zallador.apigateway.persistence.IPersistenceHandlerFactory;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;

import java.util.List;
import java.util.stream.Collectors;

public class GatewayCacheConfigListener implements GatewayEventListener<Configuration> {

	public static final String BEAN_NAME = "gatewayCacheConfigListener";
	
	private static PGLoggingResources LOG_RES = new PGLoggingResources(GatewayCacheConfigListener.class, ILoggerProvider.LoggingFacility.CACHING);
	    	
	@Override
	public void onCreate(Configuration obj) {
		
	}

	@Override
	public void onDelete(Configuration obj) {
		
	}

	@Override
	public void onUpdate(Configuration newObj, Configuration oldObj) {

		// This info message is logged on every update, before the null and config id checks.
		LOG_RES.logger().info("0012.0007");
		
        if (newObj == null) {
            LOG_RES.logger().debugString("New Configuration object is null");
            return;
        }    
		
        if (!"cache".equals(newObj.getConfigId())) {
    		LOG_RES.logger().debugString("There is no change in the cache configuration so just ignore.");
            return;    	
        }
    		
		List rawNewCacheConfigList = (List)newObj.getProperties().get("gatewayCacheConfigList");
		ObjectMapper newObjectMapper = new ObjectMapper();
		List<GatewayCacheConfig> newCacheConfigList =
			    (List<GatewayCacheConfig>) rawNewCacheConfigList.stream()
			      .map(obj -> newObjectMapper.convertValue(obj, GatewayCacheConfig.class))
			      .collect(Collectors.toList());		
		
		List<GatewayCacheConfig> changeList = null;
		if (oldObj == null) {
			LOG_RES.logger().debugString("Old Configuration object is null so just use the new one");
			changeList = newCacheConfigList;
		} else {
			List rawOldCacheConfigList = (List)oldObj.getProperties().get("gatewayCacheConfigList");
			ObjectMapper oldObjectMapper = new ObjectMapper();
			List<GatewayCacheConfig> oldCacheConfigList =
				    (List<GatewayCacheConfig>) rawOldCacheConfigList.stream()
				      .map(obj -> oldObjectMapper.convertValue(obj, GatewayCacheConfig.class))
				      .collect(Collectors.toList());
	            
			// Change detection uses List.contains and so depends on GatewayCacheConfig equality.
			// With new [A, B] and old [A], only B is rebuilt; entries found only in the old list
			// produce no work.
			changeList = 
					newCacheConfigList.stream()
				      .filter(item -> !oldCacheConfigList.contains(item))
				      .collect(Collectors.toList());
		}
		
		LOG_RES.logger().debugString("Printing the configuration chagelist start");
		// The per-item stream runs only when debug is enabled, and an item with a null cacheable
		// type is logged as null.
		if (LOG_RES.logger().isDebugEnabled()) { changeList.stream()
                .forEach(item -> LOG_RES.logger().debugString(() -> item.getCacheableType() != null ? item.getCacheableType().toString() : null));
		}
		LOG_RES.logger().debugString("Printing the configuration chagelist end");
		   
		for (GatewayCacheConfig cacheConfig : changeList) {
    		IPersistenceHandlerFactory persistenceHandlerFactory = (IPersistenceHandlerFactory)BeanConfigUtil.getInstance().getBean("persistenceHandlerFactory");    		
    		// Record count and cache name are taken from the factory's fresh config for the same
    		// cacheable type, replacing whatever the incoming entry carried for those two fields.
    		GatewayCacheConfig newCacheConfig = persistenceHandlerFactory.createNewCacheConfig(cacheConfig.getCacheableType());
    		cacheConfig.setRecordCount(newCacheConfig.getRecordCount());
    		cacheConfig.setCacheName(newCacheConfig.getCacheName());
    		
            // The cache is created before the entities of that type are loaded. onUpdate has no
            // catch, so an exception from either call ends the loop and reaches the caller.
            GatewayCacheFactory.getInstance().newCache(cacheConfig);
    		persistenceHandlerFactory.loadAllEntities(cacheConfig.getCacheableType());
    	}
	}

	@Override
	public void onLoad(Configuration obj) {		
		
	}
}
