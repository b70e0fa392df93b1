/*
 * Creates Ehcache caches from a list of gateway cache configs and registers them with the cache
 * manager held by the "gatewayCacheManager" bean. Configs are added one at a time with
 * withGatewayCacheConfig or replaced wholesale with withGatewayCacheConfigList, then build runs
 * once over the list. For each entry, build reuses the manager's existing configuration of that
 * name or creates a bare one, sizes its heap entry limit, and adds a new cache. build returns
 * quietly when the list is empty or the manager or its configuration is missing.
 */
package com.zallador.apigateway.is.cache;

import com.zallador.apigateway.cache.GatewayCacheConfig;
import com.zallador.apigateway.core.cache.GatewayCacheConfigBuilder;
import com.zallador.apigateway.core.persistence.handlers.base.GatewayCacheFactory;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;

import java.util.ArrayList;
import java.util.List;

import net.sf.ehcache.Cache;
import net.sf.ehcache.config.CacheConfiguration;

import org.apache.commons.lang.StringUtils;

public class GatewayEhCacheConfigBuilder implements GatewayCacheConfigBuilder {

    private static PGLoggingResources LOG_RES =
            new PGLoggingResources(GatewayEhCacheConfigBuilder.class, ILoggerProvider.LoggingFacility.CACHING);

    /**
     * withGatewayCacheConfigList swaps this reference, so later withGatewayCacheConfig calls
     * append to the caller's list.
     */
    private List<GatewayCacheConfig> gatewayCacheConfigList = new ArrayList<>();

    @Override
    public GatewayCacheConfigBuilder withGatewayCacheConfig(GatewayCacheConfig gatewayCacheConfig) {
        gatewayCacheConfigList.add(gatewayCacheConfig);
        return this;
    }

    public GatewayCacheConfigBuilder withGatewayCacheConfigList(List<GatewayCacheConfig> gatewayCacheConfigList) {
        this.gatewayCacheConfigList = gatewayCacheConfigList;
        return this;
    }

    @Override
    public GatewayCacheConfigBuilder newInstance() {
        // Returns a fresh builder with an empty list; configs already added here are not carried
        // over.
        return new GatewayEhCacheConfigBuilder();
    }

    @Override
    public void build() throws Exception {

        if (gatewayCacheConfigList == null || gatewayCacheConfigList.isEmpty()) {
            LOG_RES.logger().debugString("Unable to build GatewayEhCache because there is no cache config list");
            return;
        }

        GatewayEhCacheManager gatewayEhCacheManager =
                (GatewayEhCacheManager) BeanConfigUtil.getInstance().getBean("gatewayCacheManager");
        if (gatewayEhCacheManager == null || gatewayEhCacheManager.getCacheManager() == null
                || gatewayEhCacheManager.getCacheManager().getConfiguration() == null) {
            LOG_RES.logger().debugString(
                    "Unable to build GatewayEhCache because as there is no ehcache configuration to be loaded");
            return;
        }

        for (GatewayCacheConfig gatewayCacheConfig : getGatewayCacheConfigList()) {
            String cacheName;
            // With no explicit name, the cacheable type's base name is used.
            if (StringUtils.isEmpty(gatewayCacheConfig.getCacheName())) {
                cacheName = gatewayCacheConfig.getCacheableType().getCacheBaseName();
            } else {
                cacheName = gatewayCacheConfig.getCacheName();
            }

            CacheConfiguration cacheConfiguration =
                    gatewayEhCacheManager.getCacheManager().getConfiguration().getCacheConfigurations().get(cacheName);

            if (cacheConfiguration == null) {
                LOG_RES.logger().traceString(() -> "Unable to find ehcache configuration for cache : " + cacheName
                        + " and so creating a new one.");
                // A newly created configuration carries only the name, and every other setting
                // stays at the library's defaults.
                cacheConfiguration = new CacheConfiguration();
                cacheConfiguration.setName(cacheName);
            }

            int maxEntriesLocalHeap =
                    GatewayCacheFactory.getInstance().getCacheProperties().getMaxCacheSizeEntries();
            // Exactly 100 percent keeps the factory's maximum entry count; any other percentage
            // derives the limit from the record count.
            if (gatewayCacheConfig.getCacheSizeInPercent() != 100) {

                maxEntriesLocalHeap = calculateTheMaxEntriesInHeap(gatewayCacheConfig.getCacheSizeInPercent(),
                        gatewayCacheConfig.getRecordCount());

                int maxEntriesLocalHeapForLogging = maxEntriesLocalHeap;
                LOG_RES.logger().traceString(() -> "Building Bounded cache : " + cacheName
                        + " maxEntriesLocalHeap : " + maxEntriesLocalHeapForLogging);
            } else {
                LOG_RES.logger().traceString(() -> "Building Unbounded cache : " + cacheName);
            }
            cacheConfiguration.setMaxEntriesLocalHeap(maxEntriesLocalHeap);
            Cache cache = new Cache(cacheConfiguration);
            // Ehcache rejects a cache whose name is already registered; the exception leaves build
            // and stops the remaining configs.
            gatewayEhCacheManager.getCacheManager().addCache(cache);
        }

    }

    /**
     * Takes the given percentage of recordCount with int arithmetic and raises it to the factory's
     * minimum. For example, 2000 records at 25 percent give 500, and with a minimum of 1000 the
     * result becomes 1000. The product is computed in int, so it wraps when recordCount times the
     * percent exceeds Integer.MAX_VALUE.
     */
    public static int calculateTheMaxEntriesInHeap(int cacheSizePercent, int recordCount) {
        int maxEntriesInHeap = (recordCount * cacheSizePercent) / 100;

        int minCacheSize = GatewayCacheFactory.getInstance().getCacheProperties().getMinCacheSizeEntries();
        if (maxEntriesInHeap < minCacheSize) {
            maxEntriesInHeap = minCacheSize;
        }
        return maxEntriesInHeap;
    }

    public List<GatewayCacheConfig> getGatewayCacheConfigList() {
        return gatewayCacheConfigList;
    }
}
