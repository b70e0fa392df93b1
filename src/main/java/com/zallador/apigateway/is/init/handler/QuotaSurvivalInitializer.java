/*
 * Restores subscription-quota counters into the in-memory metric accumulators at startup from
 * records kept in the database. initialize calls restoreQuota only on the cluster's controlling
 * node. restoreQuota walks the active packages, and updateQuotaAccumulators picks each
 * Subscription_Quota SLA policy that has both an active MAC entry and a stored record. update then
 * decides whether and how far to restore, taking tick counts from getElapsedTime and then
 * getTickIntervalToBeRestored, and writes the results to the interval notification cache and the
 * metric accumulator cache through the shared CacheManager.
 */
package com.zallador.apigateway.is.init.handler;

import com.zallador.apigateway.core.init.Initializer;
import com.zallador.apigateway.packages.IPackageManager;
import com.zallador.apigateway.packages.IQuotaAccumulatorManager;
import com.zallador.apigateway.packages.IntervalUnit;
import com.zallador.apigateway.packages.Package;
import com.zallador.apigateway.packages.QuotaAccumulator;
import com.zallador.apigateway.packages.RestoredCounts;
import com.zallador.pg.common.BaseCommonUtils;
import com.zallador.pg.config.ConfigProvider;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.logging.provider.ILogger;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.logging.provider.ILoggingResources;
import com.zallador.pg.pgmen.IPolicyInfo;
import com.zallador.pg.pgmen.PolicyScope;
import com.zallador.pg.pgmen.cache.CacheManager;
import com.zallador.pg.pgmen.collectors.Accumulator;
import com.zallador.pg.pgmen.collectors.MacEntry;
import com.zallador.pg.pgmen.config.BaseConfigManager;
import com.zallador.pg.pgmen.policy.PgMenPolicyManager;
import com.zallador.pg.pgmen.policy.PolicyAction;
import com.zallador.pg.pgmen.policy.config.AlertConfig;
import com.zallador.pg.pgmen.policy.config.SlaPolicyInfo;
import com.zallador.pg.pgmen.processors.QuotaAccumulatorUtils;
import com.zallador.pg.pgmen.util.PolicyActionKey;

import java.util.Date;
import java.util.List;

public class QuotaSurvivalInitializer implements Initializer {

    /**
     * Logging resources for the MEN_PROCESSORS facility. update writes its trace lines through
     * LOG_RES.logger() directly, while the other methods use the logger field.
     */
    protected static final ILoggingResources LOG_RES = ConfigProvider.getInstance().getLoggingProvider().getLoggingResources(QuotaSurvivalInitializer.class, ILoggerProvider.LoggingFacility.MEN_PROCESSORS);
    private final ILogger logger = LOG_RES.logger();

    /**
     * Message key passed with each info and trace entry this class writes through the key-based
     * logger calls.
     */
    public static final String MSG_KEY = "0206.8889";

    /**
     * Shared CacheManager singleton used for the cluster role check, the current interval,
     * registered policy actions and accumulators.
     */
    private static final CacheManager cacheManager = CacheManager.instance();


    @Override
    public void initialize() {
        // Only the controlling node in the cluster restores the quota
        if (!cacheManager.isControllingNodeInCluster()) {
            return;
        }
        restoreQuota();
    }

    /**
     * Public and without its own controlling-node check, so a direct call bypasses the guard in
     * initialize.
     */
    public void restoreQuota() {
        logger.info(MSG_KEY, new Object[]{"Quota survival initializer started"});
        IPackageManager pkgMgr = (IPackageManager) BeanConfigUtil.getInstance().getBean("packageManager");
        List<Package> packages = pkgMgr.getAll(true);
        for (Package pack : packages) {
            logger.debugString(() -> "Checking accumulators for Package - " + pack.getName() + ". Package is active - " + pack.getActive());
            // getActive returns a Boolean, and null counts as inactive, so only packages
            // explicitly marked true are restored.
            if (pack.getActive() != null && pack.getActive()) {
                logger.debugString(() -> "Package - " + pack.getName() + " is active. Checking for stored accumulators");
                updateQuotaAccumulators(pack);
            }
        }
        logger.info(MSG_KEY, new Object[]{"Quota survival initializer finished"});
    }

    private void updateQuotaAccumulators(Package pack) {

        // Read once per package, so every policy in the package is matched against the same
        // interval when its active MAC entry is looked up.
        int currentInterval = cacheManager.getControlCache().getCurrentInterval();
        // When this flag is false, getTickIntervalToBeRestored ignores the gap before the new
        // interval started and restores only the elapsed ticks.
        boolean addLostIntervals = BaseConfigManager.getConfigurationBean().getQuotaSurvivalAddLostIntervalsFlag();

        //get all policies registered with the package
        List<IPolicyInfo> policies = PgMenPolicyManager.inst().getPolicies(pack.getId());

        logger.debugString(() -> "Number of policies available for package - " + pack.getName() + " is " + policies.size());

        for (IPolicyInfo policyInfo : policies) {
            // Both checks are needed: only quota-scoped policies are restored, and the cast below
            // requires an SlaPolicyInfo for the alert config and interval unit.
            if (policyInfo.getScope() == PolicyScope.Subscription_Quota && policyInfo instanceof SlaPolicyInfo) {
                SlaPolicyInfo slaPolicyInfo = (SlaPolicyInfo) policyInfo;
                PolicyActionKey policyActionKey = new PolicyActionKey(policyInfo, pack.getId());
                PolicyAction policyAction = cacheManager.getIntervalNotificationCache().getRegisteredAction(policyActionKey);

                // Find the MAC Entry from Cache, If not found in cache then don't restore
                MacEntry macEntry = cacheManager.getMetricAccumulatorCache().getActiveMacEntry(pack.getId(), policyAction, currentInterval);
                if (macEntry != null) {
                    // A null result means no record is stored for this key, so the policy keeps
                    // its fresh in-memory state.
                    QuotaAccumulator dbQuotaAccumulator = getQuotaAccumulatorFromDB(policyActionKey);
                    if (dbQuotaAccumulator != null) {
                        logger.debugString(() -> "Fetched record for Key - " + policyActionKey.serializeAsString() + " from db.");
                        update(macEntry, dbQuotaAccumulator, slaPolicyInfo, policyAction, addLostIntervals);
                    }
                }
            }
        }
    }

    /**
     * Applies one stored record to one live accumulator. It returns early in two places, when
     * BaseCommonUtils reports no update is needed and when the computed tick interval is not
     * positive, and both leave the caches untouched.
     */
    private void update(MacEntry macEntry, QuotaAccumulator dbQuotaAccumulator, SlaPolicyInfo slaPolicyInfo, PolicyAction policyAction, boolean addLostIntervals) {
        AlertConfig alertConfig = slaPolicyInfo.getAlertConfig();
        String intervalUnit = slaPolicyInfo.getIntervalUnit();

        // Decided from the interval unit, the stored start time and the policy's actual interval;
        // a false result leaves everything in memory as it is.
        boolean update = BaseCommonUtils.updateQuotaInMemory(intervalUnit, dbQuotaAccumulator.getStartTime(), slaPolicyInfo.getActualInterval());
        logger.debugString(() -> "Interval Unit - " + intervalUnit + ", last started time - " + dbQuotaAccumulator.getStartTime() + ", need update - " + update);
        if (!update) {
            return;
        }

        // Calculate and Set elapsedTime
        int alertIntervalSecs = alertConfig.getInterval() * 60;

        Accumulator inMemoryAccumulator = macEntry.getAccumulator();

        int elapsedTickInterval = getElapsedTime(dbQuotaAccumulator, alertIntervalSecs);
        // Must run after getElapsedTime, because in its fallback path that method writes a
        // computed last survival time onto dbQuotaAccumulator, and this call reads it back as
        // lastStopTime.
        int restoredTickInterval = getTickIntervalToBeRestored(elapsedTickInterval, dbQuotaAccumulator.getLastSurvivalTime(), inMemoryAccumulator.getTimeInterval().getStart(), alertIntervalSecs, addLostIntervals);

        // If restoredTickInterval is -1 skip restoring the quota. Since the configurable time has elapsed
        if (restoredTickInterval <= 0) {
            return;
        }
        // The action is changed before updatePolicyAction so that the cache stores the restored
        // tick position.
        policyAction.setRestoredTickInterval(restoredTickInterval);

        cacheManager.getIntervalNotificationCache().updatePolicyAction(policyAction);


        // The success and failure counts from the database are carried over to the live
        // accumulator.
        RestoredCounts restoredCounts = new RestoredCounts(dbQuotaAccumulator.getSuccessCount(), dbQuotaAccumulator.getFailureCount());
        inMemoryAccumulator.setRestoredCounts(restoredCounts);

        // Also We are updating the start time for the accumulator only if it is not a standard interval.
        //For standard interval it returns restored tick interval, which will reset internally. so not needed.

        if (!IntervalUnit.isNormalIntervalUnit(intervalUnit)) { //If not a standard interval

            LOG_RES.logger().trace(QuotaSurvivalInitializer.MSG_KEY, new Object[]{"Setting start time for accumulator - " + policyAction.getName() + ", interval unit - " + intervalUnit + ", start time " + new Date(dbQuotaAccumulator.getStartTime())});
            // Cleared, then restarted at the stored start time, so the accumulator's window lines
            // up with the persisted cycle and not with the time of this startup.
            inMemoryAccumulator.getTimeInterval().clear();
            LOG_RES.logger().trace(QuotaSurvivalInitializer.MSG_KEY, new Object[]{"Before resetting start time actual time range value - " + inMemoryAccumulator.getTimeInterval().toString()});
            inMemoryAccumulator.getTimeInterval().start(dbQuotaAccumulator.getStartTime());
            LOG_RES.logger().trace(QuotaSurvivalInitializer.MSG_KEY, new Object[]{"Time interval updated with  Start time for accumulator - " + policyAction.getName() + ", interval unit - " + intervalUnit + ", start time " + new Date(inMemoryAccumulator.getTimeInterval().getStart()) + ", time interval values - " + inMemoryAccumulator.getTimeInterval().toString()});
        }

        // Writes the changed accumulator back under the action's service name and the MAC entry's
        // hash key, for standard and non-standard intervals alike.
        cacheManager.getMetricAccumulatorCache().updateAccumulator(policyAction.getServiceName(), macEntry.getMacMapHashkey(), inMemoryAccumulator);
        logger.debugString(() -> "Interval Unit - " + intervalUnit + ", last started time - " + dbQuotaAccumulator.getStartTime() + " updated ");
    }

    /**
     * Elapsed time gives the number of ticks that the policy action has been live for.
     */
    private int getElapsedTime(QuotaAccumulator dbQuotaAccumulator, int alertIntervalSecs) {
        logger.debugString(() -> "Calculating the elapsed time interval");

        //last Survival time will get updated at regular intervals of the tick.
        // Using the elapsed time
        int pgMenTickInterval = BaseConfigManager.getConfigurationBean().getTickInterval();

        Long lastSurvivalTime = dbQuotaAccumulator.getLastSurvivalTime();
        Long startTime = dbQuotaAccumulator.getStartTime();

        // Primary path: the survival time minus the start time, both in milliseconds, divided by
        // the tick length. For example, start 0, survival 600000 and a 60 s tick give 600000 /
        // 60000 = 10 ticks. A null value or a non-positive difference falls through to the
        // fallback.
        if (lastSurvivalTime != null && startTime != null && (lastSurvivalTime - startTime) > 0) {
            long elapsedTime = (lastSurvivalTime - startTime) / (1000L * pgMenTickInterval);
            logger.debugString(() -> "LastSurvivalTime - start time = " + elapsedTime);
            return (int) elapsedTime;
        }

        // Using lastTickInterval of the Quotaaccumulator, need to ensure that the last tick interval is never reset for this update to work
        logger.debugString(() -> "Last survival time not available hence calculating using only start time.");

        // Fallback: the number of ticks in one alert cycle, for example 3600 s / 60 s = 60. An
        // alert interval shorter than one tick gives 0 here, and the modulo below then throws
        // ArithmeticException.
        int alertTickInterval = alertIntervalSecs / pgMenTickInterval;
        logger.debugString(() -> "Alert Tick interval configured as - " + alertTickInterval + ", last tick interval is - " + dbQuotaAccumulator.getLastTickInterval());
        // Position inside the current cycle, for example a last tick interval of 130 with 60 ticks
        // per cycle gives 10.
        int elapsedTime = dbQuotaAccumulator.getLastTickInterval() % alertTickInterval;
        logger.debugString(() -> "Returning elapsed time as " + elapsedTime);
        // Each tick is counted as one configured tick interval here, so with a 60 s tick 10 ticks
        // adds 600000 ms to the start time.
        dbQuotaAccumulator.setLastSurvivalTime(startTime + elapsedTime * 1000L * pgMenTickInterval);
        return elapsedTime;
    }

    /**
     * If the survival time interval is less than the defined time interval then update the tick interval in the accumulator
     * Else return -1. OR if addLostIntervals flag is not set then return the elapsed time.
     */
    private int getTickIntervalToBeRestored(int elapsedTicks, long lastStopTime, long newStartTime, int alertIntervalSecs, boolean addLostIntervals) {

        logger.debugString(() -> "Calculating the restore tick interval elapsedTicks - " + elapsedTicks + ", lastStopTime - " + lastStopTime + ", newStartTime - " + newStartTime + ", alertIntervalSecs - " + alertIntervalSecs + ", addLostIntervals - " + addLostIntervals);
        // Without the flag the elapsed ticks pass through unchanged, so this path never returns
        // -1.
        if (!addLostIntervals) {
            logger.debugString(() -> "The restored time interval with out including lost time - " + elapsedTicks);
            return elapsedTicks;
        }

        // Milliseconds between the last recorded survival and the start of the fresh in-memory
        // interval.
        long timeLost = newStartTime - lastStopTime;

        logger.debugString(() -> " Time interval lost during for this policy action - " + timeLost);
        // A negative gap returns 0, which update also treats as a reason to skip.
        if (timeLost < 0) {
            return 0;
        }

        int pgMenTickInterval = BaseConfigManager.getConfigurationBean().getTickInterval();
        // Truncated to whole seconds, then to whole ticks. For example, 1200000 ms with a 60 s
        // tick gives 20 ticks.
        int tickIntervalsLost = ((int) (timeLost / 1000)) / pgMenTickInterval;
        logger.debugString(() -> " Time interval lost during for this policy action in ticks - " + tickIntervalsLost);

        int totalTickIntervals = alertIntervalSecs / pgMenTickInterval;

        // Checking if the quota configured is exceeded
        if ((elapsedTicks + tickIntervalsLost) > totalTickIntervals) {
            logger.debugString(() -> "The time is elapsed and greated the cycle defined by the policy. Hence not resetting the quota. Allowing it as new quota");
            return -1;
        }
        logger.debugString(() -> "The restored time interval including lost time - " + (elapsedTicks + tickIntervalsLost));
        return elapsedTicks + tickIntervalsLost;
    }


    private QuotaAccumulator getQuotaAccumulatorFromDB(PolicyActionKey policyActionKey) {
        IQuotaAccumulatorManager quotaAccMgr = (IQuotaAccumulatorManager) BeanConfigUtil.getInstance().getBean("quotaAccumulatorManager");
        // The bean is fetched on each call. The lookup key is the serialized PolicyActionKey with
        // the policy action id removed by QuotaAccumulatorUtils, so stored records are matched
        // without that id.
        return quotaAccMgr.getQuotaAccumulator(QuotaAccumulatorUtils.removePolicyActionIdFromKey(policyActionKey.serializeAsString()));
    }

}
