/*
 * Periodically re-fits cache sizes to the free heap, measured in average-sized cache objects. The
 * auto-scale pass builds fresh configs for auto-scaling types, sorted by ascending record count,
 * and lets computeConfigPercent share the available memory among them. It then converts each cache
 * whose percentage changed, to a new cache type if a threshold is crossed, or resizes it. A second
 * pass only resizes caches with auto scale off whose record counts changed. Both passes are static
 * synchronized methods, so they lock the class object, which CacheStatisticsProcessor also locks.
 */
package com.zallador.apigateway.core.persistence.handlers.base;

import com.zallador.apigateway.api.model.cache.CacheableType;
import com.zallador.apigateway.cache.GatewayCache;
import com.zallador.apigateway.cache.GatewayCacheConfig;
import com.zallador.apigateway.persistence.IPersistenceHandlerFactory;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.logging.PGLogger;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;

import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

public class CacheAutoScaler {
	private static PGLoggingResources LOG_RES = new PGLoggingResources(CacheAutoScaler.class, ILoggerProvider.LoggingFacility.CACHING);
	private static final PGLogger logger = LOG_RES.logger();

	/**
	 * Separate single-thread executors, so a long auto-scale pass does not delay the resizer, and
	 * runs of the same job never overlap.
	 */
	private static final ScheduledExecutorService autoScaleScheduler = Executors.newScheduledThreadPool(1);
	private static final ScheduledExecutorService boundedCacheResizerScheduler = Executors.newScheduledThreadPool(1);
	private static ScheduledFuture<?> autoScaler = null;
	private static ScheduledFuture<?> boundedCacheResizer = null;

	/**
	 * Initialize Auto scale scheduler
	 */
	public static synchronized void initAutoScaleScheduler(int intervalInMinutes) {
		// Re-initializing cancels the old schedule without interrupting a pass in progress. The
		// first run of the new schedule comes one full interval later.
		if(autoScaler != null) {
			logger.debugString("Cancelling previous AutoScale schedule");
			autoScaler.cancel(false);
		}
		logger.debugString(() -> "Starting new AutoScale schedule running every "  + intervalInMinutes + " minutes");
		autoScaler = autoScaleScheduler.scheduleAtFixedRate(() -> autoScaleCaches(GatewayCacheFactory.getInstance().getCacheConfigs(), getAvailableMemorySize()), intervalInMinutes, intervalInMinutes, TimeUnit.MINUTES);  
	}

	/**
	 * Initialize resizer for bounded caches
	 */
	public static synchronized void initBoundedCacheResizerScheduler(int intervalInMinutes) {
		if(boundedCacheResizer != null) {
			logger.debugString("Cancelling previous Resizer schedule");
			boundedCacheResizer.cancel(false);
		}
		logger.debugString(() -> "Starting new Resizer schedule running every "  + intervalInMinutes + " minutes");
		boundedCacheResizer = boundedCacheResizerScheduler.scheduleAtFixedRate(() -> resizeBoundedCaches(GatewayCacheFactory.getInstance().getCacheConfigs()), intervalInMinutes, intervalInMinutes, TimeUnit.MINUTES);  
	}

	/**
	 * Available Memory Size for cache operations (Heap size)
	 * @return free heap memory expressed as a number of average sized cache objects, at least 1
	 */
	private static long getAvailableMemorySize() {
		Runtime runtime = Runtime.getRuntime();
		// Example: 200,000,000 bytes of free heap with an average object size of 1,000 bytes gives
		// 200,000 objects. freeMemory covers only the heap the JVM currently holds, not its
		// maximum.
		long availableSize = runtime.freeMemory()/GatewayCacheFactory.getInstance().getCacheProperties().getAverageObjectSizeInBytes();
		// Returning at least 1 keeps the division in computeLoadfactor from dividing by zero.
		if(availableSize > 0) {
			logger.traceString(() -> "Available memory size: " + availableSize);
			return availableSize;
		}
		return 1;
	}

	/**
	 * Computes the load factor: the configured share of the records relative to the available heap size.
	 * @return load factor
	 */
	public static double computeLoadfactor(GatewayCacheConfig config) {
		int totalEntities = config.getRecordCount();
		// Example: 180,000 records with 200,000 objects available gives 0.9, and at 50% the result
		// is 0.45. The value depends on the heap at the moment of the call.
		double loadfactor  = (double)totalEntities/getAvailableMemorySize();
		double configuredPercent = (double)config.getCacheSizeInPercent()/100;
		return loadfactor * configuredPercent;
	}

	/**
	 * Picks the cache type from the load factor and the configured percentage.
	 */
	public static GatewayCache.Type getTargetType(GatewayCacheConfig config) {
		double loadfactor  = computeLoadfactor(config);
		double percent = (double)config.getCacheSizeInPercent()/100;
		// The load factor is checked first, so a heavily loaded cache becomes LARGE_UNBOUNDED even
		// at a low percentage. Example: 0.45 at 50% matches neither test and gives BOUNDED, while
		// 0.3 at 90% gives SMALL_UNBOUNDED.
		if(loadfactor >= 0.9) {
			return GatewayCache.Type.LARGE_UNBOUNDED;
		}
		if(percent >= 0.9) {
			return GatewayCache.Type.SMALL_UNBOUNDED;
		}
		return GatewayCache.Type.BOUNDED;
	}
		
	/**
	 * computes the percent of records for each cache considering the available heap. 
	 */
	public static void computeConfigPercent(List<GatewayCacheConfig> newConfigs, long availableMemorySize) {
		if(newConfigs.isEmpty()) {
			return;
		}
		// Entries already cached are subtracted because they already sit in the heap and are not
		// part of the free memory. The difference is clamped to zero.
		long totalRequiredSize = newConfigs.stream().mapToInt(GatewayCacheConfig::getRecordCount).sum();

		Map<CacheableType, Long> cacheSizes = new HashMap<>();
		for(GatewayCacheConfig config : newConfigs) {
			cacheSizes.put(config.getCacheableType(), (long) GatewayCacheFactory.getInstance().getCache(config.getCacheableType()).getSize());
		}

		long currentCacheSize = cacheSizes.values().stream().mapToLong(Long::longValue).sum();
		totalRequiredSize = totalRequiredSize - currentCacheSize;
		if(totalRequiredSize < 0)
			totalRequiredSize = 0;

		// If everything still needed fits, every cache gets 100%.
		if(availableMemorySize > totalRequiredSize) {
			newConfigs.stream().forEach(config -> {
				//need all, hence set config to 100
				config.setCacheSizeInPercent(100);
			});
		} else {
			// Otherwise caches are walked in list order, ascending by record count when called
			// from autoScaleCaches. Each gets an even share of what remains among the caches still
			// to be handled, and the post-decrement makes the first share divide by the full
			// count. Small caches that take everything leave their surplus to the later ones.
			long nCaches = newConfigs.size();
			for(GatewayCacheConfig config : newConfigs) {
				long average  = availableMemorySize / nCaches--;

				if(config.getRecordCount() < average) {
					//need all, hence set config to 100
					config.setCacheSizeInPercent(100);
					availableMemorySize = availableMemorySize - (config.getRecordCount() - cacheSizes.get(config.getCacheableType()));
				} else {
					// Rounds up to the next multiple of 10. Example: a share of 30,000 for 100,000
					// records gives ceil(3.0)*10 = 30%, and 31,000 gives ceil(3.1)*10 = 40%. The
					// result is raised to the minimum whenever it is at or below it.
					int percent  =  ((int)Math.ceil(((double)average/(double)config.getRecordCount()) * 10)) * 10;
					int minPercent = GatewayCacheFactory.getInstance().getCacheProperties().getMinCacheSizeInPercent();
					if(percent <= minPercent) {
						logger.debugString(() -> "Cache percent is set as low to "+minPercent +"% for " + config.getCacheableType());
						percent = minPercent;
					}
					config.setCacheSizeInPercent(percent);
					availableMemorySize = availableMemorySize - (average - cacheSizes.get(config.getCacheableType()));
				}
			}
		}
	}

	/**
	 * Auto scaling of caches. 
	 * Auto scaling of caches takes place together and not individually.
	 * Caches are converted between LARGE_UNBOUNDED, SMALL_UNBOUNDED and BOUNDED based on thresholds.
	 * Bounded caches that keep their type are resized instead of converted.
	 */
	public static synchronized void autoScaleCaches(Collection<GatewayCacheConfig> configs, long availableMemorySize) {
		logger.debugString("Running Auto scaler for caches");
		try {
			IPersistenceHandlerFactory factory = (IPersistenceHandlerFactory) BeanConfigUtil.getInstance().getBean("persistenceHandlerFactory");
			// Fresh configs carry the current record counts. Sorting ascending lets
			// computeConfigPercent give the smallest caches their full share first.
			List<GatewayCacheConfig> newConfigs = configs.stream().map(config -> factory.createNewCacheConfig(config.getCacheableType()))
					.filter(newConfig -> newConfig.isAutoScale())
					.sorted(Comparator.comparingInt(GatewayCacheConfig::getRecordCount))
					.collect(Collectors.toList());
			computeConfigPercent(newConfigs, availableMemorySize);
			for (GatewayCacheConfig newConfig : newConfigs) {
				logger.debugString(() -> "AutoScale processing cache " + newConfig.getCacheName());
				GatewayCacheConfig currentConfig = GatewayCacheFactory.getInstance().getCacheConfig(newConfig.getCacheableType());
				// A changed percentage leads to conversion. With the percentage unchanged, a cache
				// below 100% is resized only when its record count moved.
				if (newConfig.getCacheSizeInPercent() != currentConfig.getCacheSizeInPercent()) {
					convertCache(currentConfig, newConfig);
				} else {
					if((newConfig.getCacheSizeInPercent() != 100) && (currentConfig.getRecordCount() != newConfig.getRecordCount())) {
						logger.debugString(() -> "Resizing cache for " + newConfig.getCacheableType() + " -(" + currentConfig.getRecordCount() + ","+newConfig.getRecordCount() +")");
						GatewayCacheFactory.getInstance().resizeCache(newConfig);
					}
				}
			}
		} catch (Exception ex) {
			logger.debugString(() -> "Exception while running Auto scaler " + ex.getMessage());
		} finally {
			logger.debugString("Finished running Auto scaler for caches");
		}
	}

	/**
	 * Converts cache based on defined thresholds
	 */
	public static void convertCache(GatewayCacheConfig oldConfig, GatewayCacheConfig newConfig) {
		logger.debugString(() -> "Changing cache percentage for " + oldConfig.getCacheableType() + " from: " + oldConfig.getCacheSizeInPercent() + "% to: " + newConfig.getCacheSizeInPercent() + "%");
		// Both types are computed against the current heap, so only the percentage and record
		// count of the two configs differ.
		GatewayCache.Type oldCacheType = getTargetType(oldConfig);
		GatewayCache.Type newCacheType = getTargetType(newConfig);
		
		if(oldCacheType != newCacheType) {
			logger.debugString(() -> "Converting cache " + oldConfig.getCacheableType() + " from: " + oldCacheType + " to: " + newCacheType);
			// A new cache of the new type starts empty, so every entity of the type is reloaded
			// into it.
			GatewayCacheFactory.getInstance().newCache(newConfig);
			IPersistenceHandlerFactory persistenceHandlerFactory = (IPersistenceHandlerFactory) BeanConfigUtil.getInstance().getBean("persistenceHandlerFactory");
			persistenceHandlerFactory.loadAllEntities(newConfig.getCacheableType());
		} else {
			// If the type is unchanged, only bounded caches are resized, and unbounded ones are
			// left as they are.
			if(oldCacheType == GatewayCache.Type.BOUNDED) {
				logger.debugString(() -> "Resizing cache for " + newConfig.getCacheableType() + " -(" + oldConfig.getRecordCount() + ","+newConfig.getRecordCount() +")");
				GatewayCacheFactory.getInstance().resizeCache(newConfig);
			}
		}
	}

	/**
	 * Resizer for caches that have auto scale disabled.
	 */
	public static synchronized void resizeBoundedCaches(Collection<GatewayCacheConfig> configs) {
		logger.debugString("Running resizer for bounded caches");
		try {
			IPersistenceHandlerFactory factory = (IPersistenceHandlerFactory) BeanConfigUtil.getInstance().getBean("persistenceHandlerFactory");
			List<GatewayCacheConfig> newConfigs = configs.stream().map(config -> factory.createNewCacheConfig(config.getCacheableType()))
					.filter(newConfig -> !newConfig.isAutoScale())
					.sorted(Comparator.comparingInt(GatewayCacheConfig::getRecordCount))
					.collect(Collectors.toList());
			for (GatewayCacheConfig newConfig : newConfigs) {
				logger.debugString(() -> "Processing cache " + newConfig.getCacheName());
				GatewayCacheConfig currentConfig = GatewayCacheFactory.getInstance().getCacheConfig(newConfig.getCacheableType());
				// Only a change in record count triggers a resize, and the percentage is not
				// recomputed for these caches.
				if(currentConfig.getRecordCount() != newConfig.getRecordCount()) {
					logger.debugString(() -> "Resizing cache for " + newConfig.getCacheableType() + " ("+currentConfig.getRecordCount() + ","+newConfig.getRecordCount() +")");
					GatewayCacheFactory.getInstance().resizeCache(newConfig);
				}
			}
		} catch (Exception ex) {
			logger.debugString(() -> "Exception while running resizer " + ex.getMessage());
		} finally {
			logger.debugString("Finished running resizer for bounded caches");
		}
	}
}
