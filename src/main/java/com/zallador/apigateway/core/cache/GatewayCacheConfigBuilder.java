package com.zallador.apigateway.core.cache;

import com.zallador.apigateway.cache.GatewayCacheConfig;

import java.util.List;

/**
 * GatewayCacheConfigBuilder allows to build Gateway caches.
 *
 */
public interface GatewayCacheConfigBuilder {
    /**
     * Wrap a single Gateway cache into GatewayCacheConfigBuilder.
     *
     * @param gwCacheConfig GatewayCacheConfig
     * @return GatewayCacheConfigBuilder wrapping GatewayCacheConfig
     */
    GatewayCacheConfigBuilder withGatewayCacheConfig(GatewayCacheConfig gwCacheConfig);

    /**
     * Wrap list of Gateway caches into GatewayCacheConfigBuilder.
     *
     * @param gwCacheConfigList List of GatewayCacheConfig
     * @return GatewayCacheConfigBuilder wrapping List of GatewayCacheConfig
     */
    GatewayCacheConfigBuilder withGatewayCacheConfigList(List<GatewayCacheConfig> gwCacheConfigList);

    /**
     * Initializes the GatewayCacheConfigBuilder.
     *
     * @return GatewayCacheConfigBuilder
     */
    GatewayCacheConfigBuilder newInstance();

    /**
     * Build all available Gateway caches.
     *
     * @throws Exception if any error occurs during build
     */
    void build() throws Exception;
}
