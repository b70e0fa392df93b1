/*
 * Declares the lookup point for persistence: single-entity handlers and repositories by gateway
 * entity type, multi-entity handlers by reverse index type, plus cache configuration creation and
 * bulk loading per cacheable type.
 */
package com.zallador.apigateway.persistence;

import com.zallador.apigateway.api.model.GatewayEntity;
import com.zallador.apigateway.api.model.GatewayEntityType;
import com.zallador.apigateway.api.model.cache.CacheableType;
import com.zallador.apigateway.api.model.cache.ReverseIndexType;
import com.zallador.apigateway.cache.GatewayCacheConfig;

public interface IPersistenceHandlerFactory
{
	public static final String BEAN_NAME = "persistenceHandlerFactory";

	public PersistenceHandler.GatewayPersistenceHandler getPersistenceHandler(GatewayEntityType entityType);

	public PersistenceHandler.MultiGatewayPersistenceHandler getPersistenceHandler(ReverseIndexType reverseIndexType);

	/**
	 * V is inferred at the call site, so the caller must choose a V that matches entityType; the
	 * signature does not tie the two together.
	 */
	public <V extends GatewayEntity> IGatewayRepository<V> getRepository(GatewayEntityType entityType);
	
	public GatewayCacheConfig createNewCacheConfig(CacheableType cacheableType);

	public void loadAllEntities(CacheableType cacheableType);
}
