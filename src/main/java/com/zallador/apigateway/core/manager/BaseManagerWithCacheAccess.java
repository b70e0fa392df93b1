package com.zallador.apigateway.core.manager;

import com.zallador.apigateway.api.model.GatewayEntity;
import com.zallador.apigateway.api.model.GatewayEntityType;
import com.zallador.apigateway.cache.GatewayCache;
import com.zallador.apigateway.core.cluster.NotifierType;
import com.zallador.apigateway.core.persistence.handlers.base.GatewayCacheFactory;

/**
 * Base implementation for managers that need cache access.
 **/
abstract public class BaseManagerWithCacheAccess<V extends GatewayEntity> extends BaseManager<V>{

	public BaseManagerWithCacheAccess(NotifierType notifierType, GatewayEntityType entityType) {
		super(notifierType, entityType);
	}
	
	/**
	 * Writes the given entity into the cache of this manager's entity type.
	 * @param alias
	 * @param obj
	 */
	public void putInCache(String alias, V obj) {
		// The cache is keyed by this manager's entity type and may not exist yet.
		GatewayCache<String, V> cache = GatewayCacheFactory.getInstance().getCache(entityType);
		if ( cache == null ) {
			getPersistenceHandler(); //lazy load the persistence handling for caches creation
		}
		// The lookup is repeated because getPersistenceHandler may create the cache; reusing the
		// first, possibly null, result would fail on write.
		cache = GatewayCacheFactory.getInstance().getCache(entityType);
		cache.write(alias, obj);
	}
}
