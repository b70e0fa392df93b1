package com.zallador.apigateway.core.persistence.handlers.base;

import com.zallador.apigateway.api.model.cache.CacheProperties;
import com.zallador.apigateway.api.model.cache.CacheableType;
import com.zallador.apigateway.cache.GatewayCache;
import com.zallador.apigateway.cache.GatewayCacheConfig;
import com.zallador.apigateway.cache.GatewayCacheManager;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.logging.PGLogger;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.utils.Utils;

import java.util.Collection;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Process-wide registry holding one live cache and one config per cacheable type. The maps are
 * static, so every caller shares them through the single instance.
 */
public final class GatewayCacheFactory implements IGatewayCacheFactory {

  private static PGLoggingResources LOG_RES = new PGLoggingResources(GatewayCacheFactory.class, ILoggerProvider.LoggingFacility.GATEWAY_COMMONS);

  private static final PGLogger logger = LOG_RES.logger();

  private static ConcurrentHashMap<CacheableType, GatewayCache> caches = new ConcurrentHashMap<>();

  private static ConcurrentHashMap<CacheableType, GatewayCacheConfig> cacheConfigs = new ConcurrentHashMap<>();

  private static GatewayCacheFactory instance = new GatewayCacheFactory();

  public CacheProperties getCacheProperties() {
    return cacheProperties;
  }

  public void setCacheProperties(CacheProperties cacheProperties) {
    this.cacheProperties = cacheProperties;
  }

  private CacheProperties cacheProperties = new CacheProperties();

  private GatewayCacheFactory() {
    // private constructor - no instantiation allowed
  }

  /**
   * Gets an instance of GatewayCacheFactory.
   *
   * @return The instance.
   */
  public static GatewayCacheFactory getInstance() {
    return instance;
  }


  @Override
  public <K, V> GatewayCache<K, V> getCache(CacheableType cachableType) {
    // ConcurrentHashMap rejects null keys, so a null type is answered with null here instead of
    // throwing.
    return cachableType == null ? null : caches.get(cachableType);
  }

  /**
   * Gets a cache configuration given a cacheable type.
   *
   * @param cachableType The cacheable type.
   * @return The configuration associated with a cacheable type.
   */
  public GatewayCacheConfig getCacheConfig(CacheableType cachableType) {
    return cachableType == null ? null : cacheConfigs.get(cachableType);
  }

  /**
   * @return the cacheConfigs
   */
  public Collection<GatewayCacheConfig> getCacheConfigs() {
    // This is a live view of the concurrent map, so it reflects later puts and replacements.
    return cacheConfigs.values();
  }

  /**
   * Resizes a cache.
   *
   * @param cacheConfig the cacheConfig to use in the resize
   */
  public void resizeCache(GatewayCacheConfig cacheConfig) {
    GatewayCacheManager gatewayCacheManager = (GatewayCacheManager) BeanConfigUtil.getInstance().getBean("gatewayCacheManager");
    try {
      // Resize the existing cache using the new config
      gatewayCacheManager.resizeCache(caches.get(cacheConfig.getCacheableType()), cacheConfig);
      // Update cache configs map with the new config
      cacheConfigs.put(cacheConfig.getCacheableType(), cacheConfig);
    } catch (Exception e) {
      logger.warnString("Unable to resize cache for type " + cacheConfig.getCacheableType() + " Exception: " +
          e.getMessage());
    }
  }

  /**
   * Creates a new Cache.
   *
   * @param cacheConfig the cacheConfig to use for creating the new cache
   */
  public void newCache(GatewayCacheConfig cacheConfig) {
    // work on a copy of the given config
    cacheConfig = new GatewayCacheConfig(cacheConfig);

    // The copied config, including its record count, decides which kind of cache the manager
    // builds.
    GatewayCache.Type type = CacheAutoScaler.getTargetType(cacheConfig);
    GatewayCacheManager gatewayCacheManager = (GatewayCacheManager) BeanConfigUtil.getInstance().getBean("gatewayCacheManager");
    try {
      GatewayCache cache = gatewayCacheManager.newCache(cacheConfig, type);
      // The config is stored even when the manager returns no cache, so getCacheConfig shows the
      // latest requested config.
      cacheConfigs.put(cacheConfig.getCacheableType(), cacheConfig);
      if (cache == null) {
        logger.warnString("Unable to create new cache for type " + cacheConfig.getCacheableType());
      } else {
        // The new cache replaces the old one in a single put. The old cache is deleted only
        // afterwards, so getCache keeps returning a cache throughout a reload.
        GatewayCache oldCache = caches.put(cacheConfig.getCacheableType(), cache);
        if (oldCache != null) {
          gatewayCacheManager.deleteCache(oldCache.getName());
        }
      }
    } catch (Exception e) {
      logger.warnString("Unable to create new cache for type " + cacheConfig.getCacheableType() + " Exception: " +
          e.getMessage());
    }
  }

  /**
   * Loads the cache properties from the extended configuration.
   */
  public void loadCacheProperties() {
    this.cacheProperties.setAverageObjectSizeInBytes(getProperty("pg_Cache_averageObjectSize"));
    this.cacheProperties.setMinCacheSizeInPercent(getProperty("pg_Cache_minCachePercent"));
    this.cacheProperties.setMinCacheSizeEntries(getProperty("pg_Cache_minCacheSize"));
    this.cacheProperties.setMaxCacheSizeEntries(getProperty("pg_Cache_maxCacheSize"));
    this.cacheProperties.setAutoScalerIntervalInMinutes(getProperty("pg_Cache_autoScalerRunInterval"));
    this.cacheProperties.setBoundedCacheResizerIntervalInMinutes(getProperty("pg_Cache_boundedCacheResizerRunInterval"));
    this.cacheProperties.setStatisticsProcessorIntervalInMinutes(getProperty("pg_Cache_statisticsProcessorRunInterval"));
  }

  private int getProperty(String propName) {
    // A missing property throws NullPointerException and a non-numeric one throws
    // NumberFormatException. Either escapes loadCacheProperties, and setters that already ran stay
    // applied.
    return Integer.parseInt((String) Objects.requireNonNull(Utils.getConfigurationPropertyValue("extended", propName)));
  }
}
