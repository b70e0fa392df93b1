package com.zallador.apigateway.core.cluster.notifier;

import com.zallador.apigateway.core.cluster.NotifyCacheData;
import com.zallador.apigateway.core.cluster.NotifyData;
import com.zallador.pg.logging.PGLogger;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.pgmen.cache.IClusterNotifierCache;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Removes notifications older than the notify interval from the cluster notifier cache. Each
 * notifier type is checked at most once per check interval.
 */
public class ClusterCacheCleanup {
	private static final PGLoggingResources LOG_RES = new PGLoggingResources(ClusterCacheCleanup.class, ILoggerProvider.LoggingFacility.SERVICE_MANAGEMENT);
	private static final PGLogger logger = LOG_RES.logger();

	/**
	 * The GW property name for the time interval in seconds between the cache cleanup obsolete notifications.
	 */
	public static final String CHECK_TIME_INTERVAL_PROP = "zallador.apigateway.check.timeinterval";

	/**
	 * The default value for time interval in seconds between the cache cleanup obsolete notifications.
	 */
	private static final int CHECK_TIME_INTERVAL_DEFAULT = 300;

	/*
	 * The GW property name for the notification by time interval in seconds to mark notification as obsolete and to consider remove it durring cleanup.
	 */
	public static final String NOTIFY_TIME_INTERVAL_PROP = "zallador.apigateway.notify.timeinterval";

	/**
	 * The default value for the notification by time interval in seconds to mark notification as obsolete and to consider remove it durring cleanup.
	 */
	private static final int NOTIFY_TIME_INTERVAL_DEFAULT = 120;

	/**
	 * The cluster notifier cache
	 */
	private IClusterNotifierCache clusterNotifierCache;

	/**
	 * The time stamps in seconds with the latest run for each type of Cluster notifier.
	 */
	private Map<String, Long> latestTimestampSecs = new HashMap<>();

	/**
	 * The current time stamp in seconds.
	 */
	private long currentTimestampSec = 0L;

	/**
	 * The cached time interval in seconds between the cache cleanup obsolete notifications.
	 */
	private long checkTimeIntervalSec;

	/**
	 * The cached time interval in seconds to mark notification as obsolete and to consider remove it durring cleanup
	 */
	private long notifyTimeIntervalSec;

	/**
	 * Constructor
	 *
	 * @param clusterNotifierCache
	 *            the Cluster notifier cache
	 */
	public ClusterCacheCleanup(IClusterNotifierCache clusterNotifierCache) {
		// A cache is required, so null is rejected at construction.
		if (clusterNotifierCache == null) {
			throw new IllegalArgumentException("No ClusterNotifierCache");
		}
		this.clusterNotifierCache = clusterNotifierCache;
		setCheckTimeInterval();
		setNotifyTimeInterval();
	}

	/**
	 * Reads the system property or uses the default and initializes the internal field checkTimeIntervalSec
	 */
	private void setCheckTimeInterval() {
		// A missing or non-numeric property yields -1, which selects 300. Zero is kept, so every
		// call to check then scans the cache.
		long checkTimeIntervalSec = getIntegerProperty(CHECK_TIME_INTERVAL_PROP);
		if (checkTimeIntervalSec < 0) {
			checkTimeIntervalSec = CHECK_TIME_INTERVAL_DEFAULT;
		}
		this.checkTimeIntervalSec = checkTimeIntervalSec;
	}

	/**
	 * Reads the system property or uses the default and initializes the internal field notifyTimeIntervalSec
	 */
	private void setNotifyTimeInterval() {
		// Same fallback with 120. Zero makes every entry with a timestamp up to the current second
		// removable.
		long notifyTimeIntervalSec = getIntegerProperty(NOTIFY_TIME_INTERVAL_PROP);
		if (notifyTimeIntervalSec < 0) {
			notifyTimeIntervalSec = NOTIFY_TIME_INTERVAL_DEFAULT;
		}
		this.notifyTimeIntervalSec = notifyTimeIntervalSec;
	}

	/**
	 * Checks cluster notifier cache for obsolete notifications and removes them
	 *
	 * @param type
	 *            the designated type of the Cluster notifier to check the cache
	 */
	public void check(String type) {
		setCurrentTimestampSec();
		// The first call for a type only records the time. With the default interval, the first
		// real scan happens at least 300 s later.
		if (!isTimeToCheck(type)) {
			return;
		}
		List<String> allTypeEntryKeys = clusterNotifierCache.getAllKeys(type);
		logger.traceString(() -> "ClusterCacheCleanup.check(): start checking " + type + ", count: " + allTypeEntryKeys.size());

		for (String key : allTypeEntryKeys) {
			Object data = null;
			// Entries that fail to deserialize are logged and left in place. So are entries that
			// are not NotifyCacheData; they are never removed.
			try {
				data = clusterNotifierCache.getNotifyData(key);
			} catch (RuntimeException e) {
				logger.errorStackTrace("during cleanup ignore deserialization exception for data from old versions", e);
			}
			if (data instanceof NotifyCacheData) {
				NotifyData notifyData = ((NotifyCacheData) data).getNotifyData();
				if (canBeRemoved(notifyData)) {
					logger.traceString(() -> "ClusterCacheCleanup.check(): remove " + key);
					clusterNotifierCache.removeNotifyData(key);
				}
			}
		}
		// Stores the time taken at the start of this check, so the next interval counts from then,
		// not from the end of the scan.
		latestTimestampSecs.put(type, currentTimestampSec); // re-register after check
		logger.traceString(() -> "ClusterCacheCleanup.check(): remove check(): end checking " + type + ", count: " + clusterNotifierCache.getAllKeys(type).size());
	}

	/**
	 * Checks if notifyData can be considered stale because of being staled by designated time interval
	 *
	 * @param notifyData
	 *            the Notify Data to be checked if is stale
	 * @return true if the notifyData is stale, otherwise false
	 */
	private boolean canBeRemoved(NotifyData notifyData) {
		// Milliseconds are truncated to whole seconds. For example, 1000000999 ms gives 1000000 s;
		// with the 120 s interval it is removable once the current time reaches 1000120 s.
		long notifyTimestampSec = notifyData.getTimestampMs() / 1000;
		return (notifyTimestampSec + notifyTimeIntervalSec <= currentTimestampSec);
	}

	/**
	 * Checks if the time interval since the last run has elapsed
	 *
	 * @param type
	 *            the designated type of the Cluster notifier to check the cache
	 * @return true if it is the time to check, otherwise false
	 */
	private boolean isTimeToCheck(String type) {
		Long timestamp = latestTimestampSecs.get(type);
		if (timestamp == null) {
			timestamp = currentTimestampSec;
			latestTimestampSecs.put(type, currentTimestampSec);
		}

		// For example, last check at 5000 s with a 300 s interval returns true from 5300 s onward.
		return (timestamp + checkTimeIntervalSec <= currentTimestampSec);
	}

	/**
	 * Updates the current time stamp in seconds.
	 */
	private void setCurrentTimestampSec() {
		currentTimestampSec = System.currentTimeMillis() / 1000;
	}

	/**
	 * Reads an integer system property
	 *
	 * @param property
	 *            the designated by name read the property value
	 * @return the found property value or -1 if it is missing or not a number
	 */
	private int getIntegerProperty(String property) {
		// Values outside int range also fail parsing and yield -1, so the caller uses the default.
		int intValue = -1;
		String propValue = System.getProperty(property);
		try {
			if (propValue != null) {
				intValue = Integer.parseInt(propValue);
			}
		} catch (NumberFormatException e) {
			logger.errorStackTrace("NumberFormatException", e);
		}
		return intValue;
	}
}
