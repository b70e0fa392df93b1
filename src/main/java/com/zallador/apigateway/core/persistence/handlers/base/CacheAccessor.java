/*
 * Runs one cache action against the cache the factory returns for an entity type, retrying when
 * the action throws IllegalStateException. Each attempt asks the factory for the cache again, so a
 * cache replaced between attempts is used on the retry.
 */
package com.zallador.apigateway.core.persistence.handlers.base;

import com.zallador.apigateway.api.model.cache.CacheableType;
import com.zallador.apigateway.cache.GatewayCache;

/**
 * Helper class to handle cache operations and retry.
 *
 */
public class CacheAccessor {
	
	public static final int RETRY_COUNT = 3;

	/**
	 * Shared by every operation in the process, and setFactory swaps it for all of them.
	 */
	private static IGatewayCacheFactory factory = GatewayCacheFactory.getInstance();

	public static void setFactory(IGatewayCacheFactory factory) {
		CacheAccessor.factory = factory;
	}
	
	public interface CacheVoidOperation<K,V> {
		void doCacheOperation(GatewayCache<K,V> cache);
		
		default void perform(CacheableType entityType, int retryCount) {
	        // With RETRY_COUNT of 3 there are three attempts before CacheOperationRetryExceeded is
	        // thrown. A count of zero or less throws without trying, and any other exception
	        // escapes on the first attempt.
	        while (retryCount > 0) {
	            try {
	                doCacheOperation(factory.getCache(entityType));
	                return;
	            }
	            catch (IllegalStateException ex) {
	                retryCount--;
	            }
	        }
	        throw new CacheOperationRetryExceeded("Cache retry exceeded for cache " + entityType.getCacheBaseName());
		}
	}

	
	public interface CacheOperation<K,V,T> {
		T doCacheOperation(GatewayCache<K,V> cache);
		
	    default T perform(CacheableType entityType, int retryCount) {
	        while (retryCount > 0) {
	            try {
	                return doCacheOperation(factory.getCache(entityType));
	            }
	            catch (IllegalStateException ex) {
	                retryCount--;
	            }
	        }
	        throw new CacheOperationRetryExceeded("Cache retry exceeded for cache " + entityType.getCacheBaseName());
	    }
	}

	public static class CacheOperationRetryExceeded extends RuntimeException {
		public CacheOperationRetryExceeded(String message) {
			super(message);
		}
	}

}
