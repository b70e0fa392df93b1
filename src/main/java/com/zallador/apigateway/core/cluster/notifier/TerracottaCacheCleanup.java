/*
 * Removes stale NotifyCacheData entries from an IClusterNotifierCache, rate-limited separately for
 * each type key. The check and notify intervals are read once from system properties in the
 * constructor. A missing, unparsable or negative value falls back to the default of 300 or 120
 * seconds. check() first captures the current time in seconds and runs only if the check interval
 * has passed since the last check for that type. It then removes every entry of the type whose
 * notify timestamp is at least the notify interval old, and records the time as that type's last
 * check.
 */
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
 * TerracottaCacheCleanup performs cleanup of obsolete entries in the TerracottaCache.
 * 
 */
public class TerracottaCacheCleanup {

    private static final PGLoggingResources LOG_RES = new PGLoggingResources(TerracottaCacheCleanup.class,
            ILoggerProvider.LoggingFacility.SERVICE_MANAGEMENT);
    private static final PGLogger logger = LOG_RES.logger();

    public static final String CHECK_TIME_INTERVAL_PROP = "zallador.apigateway.check.timeinterval";
    /**
     * Used when the property is missing, unparsable or negative. A value of 0 is kept and makes
     * every call to check run.
     */
    private static final int CHECK_TIME_INTERVAL_DEFAULT = 300; // seconds

    public static final String NOTIFY_TIME_INTERVAL_PROP = "zallador.apigateway.notify.timeinterval";
    private static final int NOTIFY_TIME_INTERVAL_DEFAULT = 120; // seconds

    private IClusterNotifierCache clusterNotifierCache;
    /**
     * Last check time in seconds for each type string passed to check(). It is seeded on the first
     * call for that type.
     */
    private Map<String, Long> latestTimestampSecs = new HashMap<String, Long>();
    /**
     * Set once at the start of check(), so isTimeToCheck and canBeRemoved compare against the same
     * "now".
     */
    private long currentTimestampSec = 0;
    private long checkTimeIntervalSec;
    private long notifyTimeIntervalSec;

    public TerracottaCacheCleanup(IClusterNotifierCache clusterNotifierCache) {
        if (clusterNotifierCache == null) {
            throw new IllegalArgumentException("No ClusterNotifierCache");
        }
        this.clusterNotifierCache = clusterNotifierCache;
        // Read only here, so later changes to the system properties have no effect on this
        // instance.
        setCheckTimeInterval();
        setNotifyTimeInterval();
    }

    private void setCheckTimeInterval() {
        checkTimeIntervalSec = getIntegerProperty(CHECK_TIME_INTERVAL_PROP);
        if (checkTimeIntervalSec < 0) {
            checkTimeIntervalSec = CHECK_TIME_INTERVAL_DEFAULT;
        }
    }

    private void setNotifyTimeInterval() {
        notifyTimeIntervalSec = getIntegerProperty(NOTIFY_TIME_INTERVAL_PROP);
        if (notifyTimeIntervalSec < 0) {
            notifyTimeIntervalSec = NOTIFY_TIME_INTERVAL_DEFAULT;
        }
    }

    /**
     * The time stored after the loop is the start time of this pass, so the next pass runs at
     * least checkTimeIntervalSec after it. Only NotifyCacheData values are considered; other
     * values stay in the cache.
     */
    public void check(String type) {
        setCurrentTimestampSec();
        if (!isTimeToCheck(type)) {
            return;
        }

        List<String> allTypeEntryKeys = clusterNotifierCache.getAllKeys(type);
        log("check(): start checking " + type + ", count: " + allTypeEntryKeys.size());
        for (String key : allTypeEntryKeys) {
            Object data = clusterNotifierCache.getNotifyData(key);
            if (data instanceof NotifyCacheData) {
                NotifyData notifyData = ((NotifyCacheData) data).getNotifyData();
                if (canBeRemoved(notifyData)) {
                    log("check(): remove " + key);
                    clusterNotifierCache.removeNotifyData(key);
                }
            }
        }

        latestTimestampSecs.put(type, currentTimestampSec);
        // Keys are fetched again so the log shows the count left after the removals.
        log("check(): end checking " + type + ", count: " + clusterNotifierCache.getAllKeys(type).size());
    }

    private boolean canBeRemoved(NotifyData notifyData) {
        // Milliseconds are truncated to whole seconds. Example: timestamp 1000500 ms gives 1000 s;
        // with an interval of 120, the entry can be removed from 1120 s onward.
        long notifyTimestampSec = notifyData.getTimestampMs() / 1000;
        return notifyTimestampSec + notifyTimeIntervalSec <= currentTimestampSec;
    }

    private boolean isTimeToCheck(final String type) {
        Long timestamp = latestTimestampSecs.get(type);
        // The first call for a type only seeds the timestamp, so that call removes nothing unless
        // the interval is 0. Example: first call at 1000 s stores 1000, and 1000+300 <= 1000 is
        // false; a call at 1300 s runs.
        if (timestamp == null) {
            timestamp = currentTimestampSec;
            latestTimestampSecs.put(type, currentTimestampSec);
        }
        return (timestamp + checkTimeIntervalSec <= currentTimestampSec);
    }

    private void setCurrentTimestampSec() {
        currentTimestampSec = System.currentTimeMillis() / 1000;
    }

    private int getIntegerProperty(String property) {
        // -1 marks a missing or unparsable value, and the callers replace it with the default.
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

    private void log(String txt) {
        logger.traceString("TerracottaCacheCleanup." + txt);
    }
}
