/*
 * Contract for a cache that accepts keyed NotifyCacheData and forwards its events to an
 * EventListener.
 */
package com.zallador.apigateway.core.cluster.notifier;

import com.zallador.apigateway.core.cluster.NotifyCacheData;

public interface ICacheManager {
    public final static String BEAN_NAME = "apiGatewayClusterCacheManager";

    void setEventListener(EventListener eventListener);

    void put(String key, NotifyCacheData cacheData);
}
