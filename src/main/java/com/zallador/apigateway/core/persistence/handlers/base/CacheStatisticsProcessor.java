/*
 * Periodically saves, for each cache on this node with statistics collection enabled, a statistics
 * record stamped with the host name, cache type and time into an Elasticsearch-backed repository.
 * A pass holds the CacheAutoScaler class lock, the same monitor its synchronized static methods
 * use, so it never runs during an auto-scale or resize pass. A failure for one cache is logged and
 * the rest are still processed.
 */
package com.zallador.apigateway.core.persistence.handlers.base;

import com.zallador.apigateway.cache.GatewayCache;
import com.zallador.apigateway.cache.GatewayCacheConfig;
import com.zallador.apigateway.cache.GatewayCacheManager;
import com.zallador.apigateway.cache.GatewayCacheStatistics;
import com.zallador.apigateway.core.datastore.GatewayElasticsearchRepository;
import com.zallador.apigateway.persistence.IGatewayRepository;
import com.zallador.pg.config.ConfigProvider;
import com.zallador.pg.config.IConfig;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.logging.PGLogger;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Collection;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

/**
 * Collects the statistics of each cache on this node and stores them in the repository
 *
 */
public class CacheStatisticsProcessor {
	private static PGLoggingResources LOG_RES = new PGLoggingResources(CacheStatisticsProcessor.class, ILoggerProvider.LoggingFacility.CACHING);
	private static final PGLogger logger = LOG_RES.logger();

	private static final ScheduledExecutorService statisticsScheduler = Executors.newScheduledThreadPool(1);
	private static ScheduledFuture<?> statisticsProcessor = null;

	/**
	 * Initialize statistics processor scheduler
	 */
	public static synchronized void initStatisticProcessor(int intervalInMinutes) {
		if(statisticsProcessor != null) {
			logger.debugString("Cancelling previous Statistics processor schedule");
			statisticsProcessor.cancel(false);
		}
		logger.debugString(() -> "Starting new Statistics processor schedule running every " + intervalInMinutes + " minutes");
		// The first collection runs one interval after scheduling, and re-initializing cancels the
		// previous schedule without interrupting a running pass.
		statisticsProcessor = statisticsScheduler.scheduleAtFixedRate(() -> collectStatistics(GatewayCacheFactory.getInstance()
				.getCacheConfigs()), intervalInMinutes, intervalInMinutes, TimeUnit.MINUTES);
	}

	public static void collectStatistics(Collection<GatewayCacheConfig> configs) {
		// The repository, host name and timestamp are taken once per pass, so every record from
		// one pass has the same creation date.
		IGatewayRepository<GatewayCacheStatistics> repository = getRepository();
		String hostName = getHostName();
		long timestamp = System.currentTimeMillis();

		synchronized (CacheAutoScaler.class) {
			logger.debugString("Running statistics processor");
			try {
				GatewayCacheManager cacheManager = (GatewayCacheManager) BeanConfigUtil.getInstance().getBean("gatewayCacheManager");
				configs = configs.stream().filter(config -> config.isCollectStatistics()).collect(Collectors.toList());
				for (GatewayCacheConfig config : configs) {
					GatewayCache cache = GatewayCacheFactory.getInstance().getCache(config.getCacheableType());
					// Types that currently have no cache are skipped.
					if(cache == null)
						continue;
					logger.debugString(() -> "Processing cache " + cache.getName());
					try {
						GatewayCacheStatistics statistics = cacheManager.getStatistics(cache.getName());
						// The fetched statistics are copied into a builder so that node, type and
						// date can be added before indexing.
						GatewayCacheStatistics.Builder builder = new GatewayCacheStatistics.Builder(statistics);
						builder.withNodeName(hostName);
						builder.withType(config.getCacheableType());
						builder.withCreationDate(timestamp);
						statistics = builder.build();
						repository.index(statistics);
					} catch (Exception e) {
						logger.debugString(() -> "Exception while saving statistics for cache " + cache.getName() + " " + e.getMessage());
					}
				}
			} finally {
				logger.debugString("Finished running statistics processor");
			}
		}
	}

	private static String getHostName() {
		try {
			// The canonical host name is lowercased, and if it cannot be resolved the configured
			// invoking host address is used instead.
			return InetAddress.getLocalHost().getCanonicalHostName().toLowerCase();
		} catch (UnknownHostException e) {
			IConfig config = (IConfig) ConfigProvider.getInstance().getBeanProvider().getBean("iConfig");
			return config.getInvokingHostAddress();
		}
	}

	private static IGatewayRepository<GatewayCacheStatistics> getRepository() {
		// Unchecked cast of whatever bean is registered under Repository.BEAN_NAME.
		return (IGatewayRepository<GatewayCacheStatistics>)BeanConfigUtil.getInstance().getBean(Repository.BEAN_NAME);
	}

	/**
	 * Fixes the generic Elasticsearch repository to GatewayCacheStatistics and supplies the bean
	 * name used to look it up.
	 */
	public static class Repository extends GatewayElasticsearchRepository<GatewayCacheStatistics> {
		public static final String BEAN_NAME = "cacheStatisticsRepository";
	}
}
