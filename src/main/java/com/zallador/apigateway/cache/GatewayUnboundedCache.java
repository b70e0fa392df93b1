/*
 * Marker subtype of GatewayCache that adds no methods of its own.
 */
package com.zallador.apigateway.cache;

public interface GatewayUnboundedCache<K, V> extends GatewayCache<K, V> {}
