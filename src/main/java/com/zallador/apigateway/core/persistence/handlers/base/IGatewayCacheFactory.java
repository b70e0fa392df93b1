package com.zallador.apigateway.core.persistence.handlers.base;

import com.zallador.apigateway.api.model.cache.CacheableType;
import com.zallador.apigateway.cache.GatewayCache;

/**
 * Provides an API to enable access to the caches.
 */
public interface IGatewayCacheFactory {

  /**
   * Gets a cache for a given cacheable type.
   *
   * @param cachableType type which maps to the correct cache
   * @return cache for that object type
   */
  <K, V> GatewayCache<K, V> getCache(CacheableType cachableType);

}
