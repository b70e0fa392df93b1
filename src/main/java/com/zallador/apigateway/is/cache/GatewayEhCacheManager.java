/*
 * Manages the gateway's local Ehcache caches through one CacheManager, which init() creates and
 * shutdown() closes; every other method except the config-template helpers and getConfig depends
 * on that manager being set. newCache runs the config builder first and then wraps the Ehcache it
 * registered in a wrapper chosen by cache type. resizeCache, deleteCache and getStatistics look
 * caches up by name in the same manager. getConfig returns the cache config stored in the "cache"
 * configuration entry for an entity type, falling back to built-in defaults.
 */
package com.zallador.apigateway.is.cache;

import com.zallador.apigateway.api.model.GatewayEntityType;
import com.zallador.apigateway.cache.GatewayCache;
import com.zallador.apigateway.cache.GatewayCacheConfig;
import com.zallador.apigateway.cache.GatewayCacheManager;
import com.zallador.apigateway.cache.GatewayCacheStatistics;
import com.zallador.apigateway.core.cache.GatewayCacheConfigBuilder;
import com.zallador.pg.cache.DefaultBoundedCache;
import com.zallador.pg.cache.ehcache.LargeUnboundedEhCache;
import com.zallador.pg.cache.ehcache.SmallUnboundedEhCache;
import com.zallador.pg.config.IConfigurationManager;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.utils.PGUuidStringGenerator;
import com.wm.app.b2b.server.cache.config.CacheManagerConfig;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.List;

import net.sf.ehcache.Cache;
import net.sf.ehcache.CacheManager;
import net.sf.ehcache.config.CacheConfiguration;
import net.sf.ehcache.config.Configuration;
import net.sf.ehcache.config.ConfigurationFactory;

import org.apache.commons.lang.StringUtils;

public class GatewayEhCacheManager implements GatewayCacheManager {
	/**
	 * Shared logger for the caching facility; info and error calls pass message keys, while debug
	 * calls that build strings pass lambdas so the text is only built when debug is on.
	 */
	private static PGLoggingResources LOG_RES = new PGLoggingResources(GatewayEhCacheManager.class,
			ILoggerProvider.LoggingFacility.CACHING);

	/**
	 * Stays null until init() succeeds; shutdown() checks for null, but the other lookups
	 * dereference it directly.
	 */
	private CacheManager cacheManager = null;

	/**
	 * Injected through the setter and used only by newCache, so it must be set before any cache is
	 * created.
	 */
	private GatewayCacheConfigBuilder gatewayCacheConfigBuilder;

	public CacheManager getCacheManager() {
		return this.cacheManager;
	}

	public void setCacheManager(CacheManager cacheManager) {
		this.cacheManager = cacheManager;
	}

	/**
	 * called when this cache manager is instantiated
	 */
	public void init() {
		LOG_RES.logger().info("0012.0001");
		try {
			/**
			 * Loads the net.sf.ehcache.statistics.StatisticsGateway class, ehcache initialization will fail if
			 * statistics are enabled and the class cannot be loaded.
			 */
			Class.forName("net.sf.ehcache.statistics.StatisticsGateway", true, CacheManager.class.getClassLoader());

			Configuration localConfig = new Configuration();
			// A named Configuration with no caches declared; caches are added later by the config
			// builder in newCache.
			localConfig.setName("API-Gateway-Local-Caches");
			// If anything above throws, the exception is logged and rethrown.
			// Every method below that calls getCacheManager() expects it to be set.
			setCacheManager(CacheManager.newInstance(localConfig));

		} catch (Exception exception) {
			LOG_RES.logger().error("Exception occurred while initializing GatewayEhCacheManager", exception);
			throw new IllegalStateException("Exception occurred while initializing GatewayEhCacheManager", exception);
		}
	}

	public Configuration readCacheManagerConfigTemplate(File cacheConfig) throws Exception {
		// Only parses the file and returns the result; nothing is applied to the running manager.
		return ConfigurationFactory.parseConfiguration(cacheConfig);
	}

	/**
	 * Writes the given cache manager configuration to the given file.
	 *
	 * @param configuration
	 * @param cacheConfigFile
	 * @throws Exception
	 */
	public void writeCacheManagerConfigTemplate(Configuration configuration, File cacheConfigFile) throws Exception {
		// A null file is logged and ignored without throwing, so callers cannot tell that nothing
		// was written.
		if (cacheConfigFile == null) {
			LOG_RES.logger().error("0012.0002");
			return;
		}
		CacheManagerConfig.writeCacheManagerConfig(configuration, cacheConfigFile);

	}

	/**
	 * Create a new GatewayCache instance based on the given config for the given
	 * GatewayEntityType. If the gateway cache is already instantiated then it
	 * should be solely initialized here
	 */
	public GatewayCache newCache(GatewayCacheConfig gatewayCacheConfig, GatewayCache.Type type) throws Exception {
		// A null type or config returns null before the builder runs, so no Ehcache is created for
		// either case.
		if (type == null) {
			LOG_RES.logger().debugString("Type is null");
			return null;
		}
		if (gatewayCacheConfig == null) {
			LOG_RES.logger().debugString("Config is null");
			return null;
		}

		LOG_RES.logger().info("0012.0006",
				new Object[] { gatewayCacheConfig.getCacheableType() + "(" + type + ")" });

		LOG_RES.logger().debugString(() ->
				"Creating new cache for type : " + type.toString() + " GatewayCacheConfig.cacheName: "
						+ gatewayCacheConfig.getCacheName() + " GatewayCacheConfig.GatewayEntityType: "
						+ ((gatewayCacheConfig.getCacheableType() != null) ? gatewayCacheConfig.getCacheableType().toString() : null)
						+ " GatewayCacheConfig.cacheSizeInPercent: " + gatewayCacheConfig.getCacheSizeInPercent()
						+ " GatewayCacheConfig.recordCount: " + gatewayCacheConfig.getRecordCount()
						+ " GatewayCacheConfig.autoScale: " + gatewayCacheConfig.isAutoScale()
						+ " GatewayCacheConfig.collectStatistics: " + gatewayCacheConfig.isCollectStatistics());

		// build() adds the Ehcache for this config to the "gatewayCacheManager" bean's manager, so
		// the lookups below find it.
		gatewayCacheConfigBuilder.newInstance().withGatewayCacheConfig(gatewayCacheConfig).build();

		GatewayCache gatewayCache = null;
		// The type only picks the wrapper class; the same named Ehcache is wrapped in every case,
		// and any type not listed falls back to the bounded wrapper.
		switch (type) {
		case BOUNDED:
			gatewayCache = new DefaultBoundedCache(
					getCacheManager().getCache(gatewayCacheConfig.getCacheName()));
			break;
		case SMALL_UNBOUNDED:
			gatewayCache = new SmallUnboundedEhCache(
					getCacheManager().getCache(gatewayCacheConfig.getCacheName()));
			break;
		case LARGE_UNBOUNDED:
			gatewayCache = new LargeUnboundedEhCache(
					getCacheManager().getCache(gatewayCacheConfig.getCacheName()));
			break;
		default:
			gatewayCache = new DefaultBoundedCache(
					getCacheManager().getCache(gatewayCacheConfig.getCacheName()));
			break;

		}

		return gatewayCache;
	}

	/**
	 * Applies the size from the given config to the heap limit of a bounded
	 * cache. Other cache types are left unchanged.
	 */
	public void resizeCache(GatewayCache cache, GatewayCacheConfig config) throws Exception {
		CacheConfiguration cacheConfiguration;
		// Only BOUNDED caches are resized; a null cache or any other type returns without change.
		if (cache != null && cache.getType() == GatewayCache.Type.BOUNDED) {
			// The limit is changed on the CacheConfiguration the manager holds under the cache's
			// name, and a name with no configuration is skipped silently.
			cacheConfiguration = getCacheManager().getConfiguration().getCacheConfigurations().get(cache.getName());
			if (cacheConfiguration == null) {
				return;
			} else {
				// resizing cache
				int maxCacheEntries = GatewayEhCacheConfigBuilder.calculateTheMaxEntriesInHeap(config.getCacheSizeInPercent(), config.getRecordCount());
				LOG_RES.logger().debugString(() ->
								"Resized cache " + cache.getName() + " to: " + maxCacheEntries);
				// Only the heap entry limit is changed; other settings on the cache configuration
				// are left as they are.
				cacheConfiguration.setMaxEntriesLocalHeap(maxCacheEntries);
			}
		}
	}

	/**
	 * Removes a cache instance based on the given cache name. Returns true on
	 * success or false otherwise.
	 */
	public boolean deleteCache(String cacheName) {
		// Returns false for an empty name or an unknown cache, and true only after removeCache has
		// been called.
		if (StringUtils.isEmpty(cacheName)) {
			LOG_RES.logger().debugString("cachename is null or empty");
			return false;
		}
		LOG_RES.logger().info("0012.0008", new Object[] { cacheName });

		Cache cache = getCacheManager().getCache(cacheName);

		if (cache == null) {
			LOG_RES.logger().debugString(() -> "Unable to find ehcache for cache name : " + cacheName);
			return false;
		}

		getCacheManager().removeCache(cacheName);

		return true;
	}

	/**
	 * Expects a non-null "cache" configuration; getConfig checks this before calling, and it also
	 * catches anything thrown here.
	 */
	private GatewayCacheConfig getCacheConfigurationsFromES(IConfigurationManager configurationManager, GatewayEntityType gatewayEntityType) {
		com.zallador.apigateway.api.model.configuration.Configuration cache = configurationManager.getConfiguration("cache");

		@SuppressWarnings("unchecked")
		List cacheConfigAsObjects = (List) cache.getProperties().get("gatewayCacheConfigList");
		if (cacheConfigAsObjects == null || cacheConfigAsObjects.isEmpty()) {
			LOG_RES.logger().debugString(() -> "APIGateway Cache configuration from the elastic search is null");
			return null;
		} else {
			// entries are either already typed configs or raw maps
			if (cacheConfigAsObjects.get(0) instanceof GatewayCacheConfig) {
				// Returns a config whose name starts with the entity type's cache base name; it is
				// a prefix match, so a longer name that begins with the base name also matches.
				return ((List<GatewayCacheConfig>) cacheConfigAsObjects).stream()
                        .filter(cfg -> cfg != null && cfg.getCacheName() != null && cfg.getCacheName().startsWith(gatewayEntityType.getCacheBaseName()))
                        .findAny().orElse(null);
			} else {
				LinkedHashMap cacheConfigMap = ((List<LinkedHashMap>) cacheConfigAsObjects).stream()
						.filter(cfg -> cfg != null && cfg.get("cacheName") instanceof String && ((String) cfg.get("cacheName")).startsWith(gatewayEntityType.getCacheBaseName()))
						.findAny().orElse(null);

				if (cacheConfigMap == null) {
					return null;
				}

				// Each map field is cast straight to its type, so a value stored with a different
				// type throws ClassCastException, which getConfig then catches and logs.
				GatewayCacheConfig gatewayCacheConfig = new GatewayCacheConfig(gatewayEntityType);
				gatewayCacheConfig.setAutoScale((Boolean) cacheConfigMap.get("autoScale"));
				gatewayCacheConfig.setCacheSizeInPercent((Integer) cacheConfigMap.get("cacheSizeInPercent"));
				gatewayCacheConfig.setRecordCount((Integer) cacheConfigMap.get("recordCount"));
				gatewayCacheConfig.setCacheName((String) cacheConfigMap.get("cacheName"));
				gatewayCacheConfig.setCollectStatistics((Boolean) cacheConfigMap.get("collectStatistics"));
				return gatewayCacheConfig;
			}
		}
	}

	/**
	 * Grant access to configured cache GatewayEntityTypes. Note : these may not be
	 * all cache entries that could possibly be created if unbounded caches are
	 * allowed.
	 */
	public GatewayCacheConfig getConfig(GatewayEntityType GatewayEntityType) throws Exception {
		if (GatewayEntityType == null) {
			LOG_RES.logger().debugString("GatewayEntityType is null");
			return null;
		}

		LOG_RES.logger().debugString(() -> "Fetching GatewayCacheConfig for entity type " + GatewayEntityType.toString());

		// The default is built first so that each fallback path below can return it.
		GatewayCacheConfig defaultGatewayCacheConfig = getDefaultGatewayCacheConfig(GatewayEntityType);

		/**
		 * Get the configurationMgr
		 */
		IConfigurationManager configurationMgr = (IConfigurationManager) BeanConfigUtil.getInstance()
				.getBean("configManager");

		com.zallador.apigateway.api.model.configuration.Configuration cacheConfig = configurationMgr.getConfiguration("cache");
		// With no "cache" configuration at all, the defaults are used.
		if (cacheConfig == null) {
			// if no configuration exists in ES, the default values are used
			LOG_RES.logger().debugString("APIGateway  Cache configuration from the elastic search is null or empty");
			return defaultGatewayCacheConfig;
		}

		GatewayCacheConfig gatewayCacheConfigInES = null;
		try {
			gatewayCacheConfigInES = getCacheConfigurationsFromES(configurationMgr, GatewayEntityType);
		} catch(Exception e) {
			// A failed lookup is only logged; the null result then falls through to the defaults.
			LOG_RES.logger().errorStackTrace(e.getMessage(), e);
		}

		// A stored config replaces the default entirely; fields it lacks are not filled from the
		// default.
		if (gatewayCacheConfigInES == null) {
			/**
			 * If no configuration exists in ES for this entity type, the
			 * default values are used
			 */
			LOG_RES.logger().debugString(
					"APIGateway Cache configuration for entityType " + GatewayEntityType + " from the elastic search is null or empty");
			return defaultGatewayCacheConfig;
		}

		if(LOG_RES.logger().isDebugEnabled()) {
			// The local variable is reassigned above, so the lambda needs this effectively final
			// copy.
			GatewayCacheConfig finalGatewayCacheConfig = gatewayCacheConfigInES;
			LOG_RES.logger().debugString(() ->
					"Returned GatewayCacheConfig : "
							+ " GatewayCacheConfig.cacheName: " + finalGatewayCacheConfig.getCacheName()
							+ " GatewayCacheConfig.GatewayEntityType: " + ((finalGatewayCacheConfig.getCacheableType() != null) ? finalGatewayCacheConfig.getCacheableType().toString() : null)
							+ " GatewayCacheConfig.cacheSizeInPercent: " + finalGatewayCacheConfig.getCacheSizeInPercent()
							+ " GatewayCacheConfig.recordCount: " + finalGatewayCacheConfig.getRecordCount()
							+ " GatewayCacheConfig.autoScale: " + finalGatewayCacheConfig.isAutoScale()
							+ " GatewayCacheConfig.collectStatistics: " + finalGatewayCacheConfig.isCollectStatistics());
		}


		return gatewayCacheConfigInES;
	}

	/**
	 * Fetch cache statistics for the cache instance originating from the given
	 * cache name.
	 *
	 * @param cacheName
	 */
	public GatewayCacheStatistics getStatistics(String cacheName) throws Exception {
		if (StringUtils.isEmpty(cacheName)) {
			LOG_RES.logger().debugString("cachename is null or empty");
			// An empty name yields a statistics object built with no values set, rather than null.
			return new GatewayCacheStatistics.Builder().build();
		}

		Cache cache = getCacheManager().getCache(cacheName);

		GatewayCacheStatistics.Builder gatewayCacheStatistics = new GatewayCacheStatistics.Builder();
		gatewayCacheStatistics.withCacheHits(cache.getStatistics().cacheHitCount());
		gatewayCacheStatistics.withCacheMisses(cache.getStatistics().cacheMissCount());
		gatewayCacheStatistics.withEvictionCount(cache.getStatistics().cacheEvictedCount());
		gatewayCacheStatistics.withSize(cache.getStatistics().getSize());
		// Free is the heap entry limit minus the current size; for example, a limit of 1000 with
		// 250 entries reports 750 free.
		gatewayCacheStatistics.withFree(
				cache.getCacheConfiguration().getMaxEntriesLocalHeap() - cache.getStatistics().getSize());

		// A fresh id is generated on each call, so two snapshots of the same cache never share an
		// id.
		gatewayCacheStatistics.withId(PGUuidStringGenerator.generate());
		return gatewayCacheStatistics.build();
	}

	public void setGatewayCacheConfigBuilder(GatewayCacheConfigBuilder gatewayCacheConfigBuilder) {
		this.gatewayCacheConfigBuilder = gatewayCacheConfigBuilder;
	}

	/**
	 * Get default gatewayCacheConfig for all caches
	 */
	public GatewayCacheConfig getDefaultGatewayCacheConfig(GatewayEntityType gatewayEntityType) {
		GatewayCacheConfig defaultGatewayCacheConfig = new GatewayCacheConfig();

		// The default name is the entity type's bare cache base name, which is also the prefix
		// used when searching stored configs.
		defaultGatewayCacheConfig.setCacheName(gatewayEntityType.getCacheBaseName());
		defaultGatewayCacheConfig.setCacheableType(gatewayEntityType);
		defaultGatewayCacheConfig.setAutoScale(true);
		defaultGatewayCacheConfig.setCollectStatistics(false);
		// Auto-scaling is on, statistics are off and the size is 60 percent; the record count is
		// not set here.
		defaultGatewayCacheConfig.setCacheSizeInPercent(60);

		return defaultGatewayCacheConfig;
	}

	/**
	 * called when this cache manager is shutdown
	 */
	public void shutdown() {
		LOG_RES.logger().info("0012.0005");
		try {
			// Covers the case where init() never ran or failed before the manager was set.
			if (getCacheManager() == null) {
				LOG_RES.logger().debugString("APIGateway Cache Manager is null");
				return;
			}
			getCacheManager().shutdown();

		} catch (Exception exception) {
			// Unlike init(), a failure here is only logged and is not rethrown.
			LOG_RES.logger().error("Exception occurred while shutting down GatewayEhCacheManager", exception);
		}
	}
}
