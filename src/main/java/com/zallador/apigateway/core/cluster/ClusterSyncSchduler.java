package com.zallador.apigateway.core.cluster;

import com.zallador.apigateway.core.cluster.notifier.ClusterNotifier;
import com.zallador.pg.logging.PGLogger;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * The scheduler is responsible for handling stale cluster notifications
 * and for resolving cache synchronization for cluster notifications listeners. <br>
 *
 * The scheduler is run regularly based on the system property
 * clusterSyncInterval (seconds). If the property is missing, default value is 10 seconds. <br>
 */

public final class ClusterSyncSchduler {

	/**
	 * Static-only holder, so it is never instantiated.
	 */
	private ClusterSyncSchduler() {
	}

	// Single thread scheduler
	private static ScheduledExecutorService executor = Executors.newScheduledThreadPool(1);

	// constants
	private static final PGLoggingResources LOG_RES = new PGLoggingResources(ClusterSyncSchduler.class,
			ILoggerProvider.LoggingFacility.GATEWAY_COMMONS);
	private static final PGLogger logger = LOG_RES.logger();

	/**
	 * Cluster sync interval in seconds. Default is 10 seconds
	 */
	public static long clusterSyncInterval;

	/**
	 * Starts the cluster sync scheduler thread task
	 */
	public static void start() {
		final boolean isTraceEnabled = logger.isTraceEnabled();
		if (isTraceEnabled) {
			logger.traceString("Starting cluster Sync Schduler");
		}

		// Get the interval to schedule cluster sync
		String clusterSyncInterval = System.getProperty("clusterSyncInterval");

		// Default is 10 seconds
		if (clusterSyncInterval == null || "".equals(clusterSyncInterval.trim())) {
			// A missing or blank property falls back to "10". Other values are parsed untrimmed,
			// so " 15" fails parsing and also ends at 10.
			clusterSyncInterval = "10";
		}

		// Stays 10 when the value is not a valid long.
		long syncInterval = 10;
		try {
			syncInterval = Long.parseLong(clusterSyncInterval);
		} catch (Exception e) {
			// In case of errors, ignore and proceed with default values
			if (isTraceEnabled) {
				logger.traceString("Exception : " + e.getMessage());
			}
		}

		if (isTraceEnabled) {
			logger.traceString("Cluster sync schduler interval " + syncInterval);
		}

		// The public field is set before scheduling. A zero or negative interval is stored here,
		// but scheduleWithFixedDelay then throws IllegalArgumentException.
		ClusterSyncSchduler.clusterSyncInterval = syncInterval;
		final SyncTask task = new SyncTask();

		// Schedule the task to run for every syncInterval, starting after the
		// first interval
		executor.scheduleWithFixedDelay(task, syncInterval, syncInterval, TimeUnit.SECONDS);
	}

	/**
	 * Shuts down the Sync scheduler tasks
	 */
	public static void shutdown() {
		final boolean isTraceEnabled = logger.isTraceEnabled();

		if (isTraceEnabled) {
			logger.traceString("Shutdown Cluster sync");
		}

		// The executor is never recreated. After shutdown, a later start() is rejected by the
		// executor, and a run already in progress is allowed to finish.
		if (executor != null && !executor.isTerminated()) {
			executor.shutdown();
		}
	}

	/**
	 * Defines the task that runs on every interval of scheduled
	 * executor.<br><br>
	 *
	 * For every run, it handles stale notification entries and resolves
	 * out of sync state. Any exception is caught so the scheduled task keeps running.
	 */
	private static class SyncTask implements Runnable {
		/**
		 * Handles stale entries and resolves out of sync state.
		 */
		@Override
		public void run() {
			// Stale entries are handled before out-of-sync resolution on every run. Throwable is
			// caught because a task that throws would suppress all further scheduled runs.
			try {
				final IClusterSynchronizer synchronizer = ClusterNotifier.getNotifierSynchronizer();
				synchronizer.handleStaleEntries();
				synchronizer.resolveOutOfSync();
			} catch (final Throwable e) {
				/*
				 * in case of any exceptions, log it
				 */
				logger.debugStackTrace("Unexpected exception occurred in cluster sync scheduler:", e);
			}
		}
	}
}
