package com.zallador.apigateway.cache;

import com.zallador.apigateway.api.model.GatewayEntityType;

/**
 * A implementation of this interface should manage the various caches in the
 * gateway
 */
public interface GatewayCacheManager {

	String BEAN_NAME = "gatewayCacheManager";

	/**
	 * Every operation declares Exception, so callers must handle checked failures from creation,
	 * resizing, deletion and lookups.
	 */
	GatewayCache newCache(GatewayCacheConfig config, GatewayCache.Type type) throws Exception;

	void resizeCache(GatewayCache cache, GatewayCacheConfig newCfg) throws Exception;

	boolean deleteCache(String cacheName) throws Exception;

	GatewayCacheConfig getConfig(GatewayEntityType entityType) throws Exception;

	GatewayCacheStatistics getStatistics(String cacheName) throws Exception;
}
