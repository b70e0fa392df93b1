/*
 * Registers or removes one performance data policy per API through the policy action registry,
 * each with a schedule in ticks derived from the publish interval. The policy name joins a fixed
 * prefix, the destination type, the destination id and the API id, so deployers for different
 * destinations give separate policies on the same API. The flush and restore methods share the
 * static FLUSHED map across all instances. Flush records each matching action's tick frequency
 * once and sets it to 1; restore puts back only the recorded ones, so it is meant to follow a
 * flush.
 */
package com.zallador.pg.pgmen.processors;

import com.zallador.apigateway.api.model.GatewayAPI;
import com.zallador.pg.pgmen.BasePgMenFactory;
import com.zallador.pg.pgmen.IPolicyActionRegistry;
import com.zallador.pg.pgmen.PolicyType;
import com.zallador.pg.pgmen.Schedule;
import com.zallador.pg.pgmen.cache.BaseCacheManager;
import com.zallador.pg.pgmen.config.BaseConfigManager;
import com.zallador.pg.pgmen.config.PgMenCSConfiguration;
import com.zallador.pg.pgmen.config.PgMenConfiguration;
import com.zallador.pg.pgmen.config.PgMenDESConfiguration;
import com.zallador.pg.pgmen.config.PgMenDestinationSettings;
import com.zallador.pg.pgmen.config.PgMenESConfiguration;
import com.zallador.pg.pgmen.config.PgMenJdbcConfiguration;
import com.zallador.pg.pgmen.config.PgMenPortalConfiguration;
import com.zallador.pg.pgmen.policy.PolicyAction;
import com.zallador.pg.pgmen.policy.config.DestinationConfigType;
import com.zallador.pg.pgmen.policy.config.PerformancePolicyInfo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Registers (or removes) the performance data policy of one destination on a set of APIs, and
 * makes the performance data of the APIs due at once while the gateway quiesces.
 */
public class PerformanceDataDeployer implements Runnable {

    /**
     * Fixed first part of every policy name built by policyName.
     */
    static final String PERFORMANCE_DATA = "PerformanceData";

    /** Tick frequencies of the actions made due by {@link #flushPerfDataPolicies()}. */
    private static final Map<PolicyAction, Integer> FLUSHED = new ConcurrentHashMap<>();

    /**
     * True registers the policies and their schedules in run; false unregisters them.
     */
    private final boolean add;
    private final DestinationConfigType destinationType;
    private final Collection<GatewayAPI> apis;
    private final String destinationId;
    private final int intervalMinutes;

    public PerformanceDataDeployer(Collection<GatewayAPI> apis) {
        // Adds with no destination type or id, so the interval falls back to the configuration
        // bean's performance data interval.
        this(true, null, apis, null, -1);
    }

    public PerformanceDataDeployer(boolean add, DestinationConfigType destinationType, Collection<GatewayAPI> apis) {
        this(add, destinationType, apis, null, -1);
    }

    /**
     * @param intervalMinutes how often the data is published; not positive for the destination's
     *        configured interval
     */
    public PerformanceDataDeployer(boolean add, DestinationConfigType destinationType, Collection<GatewayAPI> apis,
            String destinationId, int intervalMinutes) {
        this.add = add;
        this.destinationType = destinationType;
        // A null collection becomes empty, so run and both flush methods then do nothing.
        this.apis = apis == null ? new ArrayList<>() : apis;
        this.destinationId = destinationId;
        this.intervalMinutes = intervalMinutes;
    }

    @Override
    public void run() {
        IPolicyActionRegistry registry = BasePgMenFactory.getRegistry();
        // Example: an intervalMinutes of 0 or -1 reads the interval from the destination settings
        // instead.
        int minutes = intervalMinutes > 0 ? intervalMinutes : configuredInterval();
        for (GatewayAPI api : apis) {
            PerformancePolicyInfo info = new PerformancePolicyInfo(policyName(api.getId()), api.getApiName(),
                    PolicyType.PerformanceData, minutes);
            info.setApiId(api.getId());
            info.setApiName(api.getApiName());
            if (add) {
                registry.registerPolicy(info);
                registry.registerPolicyAction(info, new Schedule(ticksFor(minutes)), true);
            } else {
                // Reverse of the add path: the schedule action is unregistered before the policy
                // it belongs to.
                registry.unregisterPolicyAction(info, null);
                registry.unregisterPolicy(info);
            }
        }
    }

    /**
     * Makes the performance data of the APIs due at the next tick.
     */
    public void flushPerfDataPolicies() {
        for (PolicyAction action : performanceActions()) {
            // putIfAbsent keeps the frequency from before the first flush, so a second flush does
            // not record the 1 it set itself.
            FLUSHED.putIfAbsent(action, action.getTickIntervalFrequency());
            action.setTickIntervalFrequency(1);
            // The changed action is written back to the interval notification cache.
            BaseCacheManager.inst().getIntervalNotificationCache().updatePolicyAction(action);
        }
    }

    /**
     * Gives the actions made due by {@link #flushPerfDataPolicies()} their own frequency back.
     */
    public void restorePerfDataPolicies() {
        for (PolicyAction action : performanceActions()) {
            // Removing the entry lets a later flush record afresh; actions never flushed give null
            // and keep their frequency.
            Integer frequency = FLUSHED.remove(action);
            if (frequency != null) {
                action.setTickIntervalFrequency(frequency);
                BaseCacheManager.inst().getIntervalNotificationCache().updatePolicyAction(action);
            }
        }
    }

    private List<PolicyAction> performanceActions() {
        List<PolicyAction> result = new ArrayList<>();
        List<String> apiIds = new ArrayList<>();
        for (GatewayAPI api : apis) {
            apiIds.add(api.getId());
        }
        for (PolicyAction action : BaseCacheManager.inst().getIntervalNotificationCache().getRegisteredActions()) {
            // Only the type and the API id are checked, so actions of every destination for these
            // APIs match, not just this deployer's.
            if (action.getPolicyType() == PolicyType.PerformanceData && apiIds.contains(action.getIncCacheKey().getApiId())) {
                result.add(action);
            }
        }
        return result;
    }

    private String policyName(String apiId) {
        StringBuilder sb = new StringBuilder(PERFORMANCE_DATA);
        if (destinationType != null) {
            sb.append('-').append(destinationType.name());
        }
        if (destinationId != null) {
            sb.append('-').append(destinationId);
        }
        // Example: type JDBC, id d1 and API a1 give PerformanceData-JDBC-d1-a1; with neither type
        // nor id, PerformanceData-a1.
        return sb.append('-').append(apiId).toString();
    }

    private int configuredInterval() {
        PgMenDestinationSettings settings = settingsOf(destinationType);
        // Settings are null for a null or unlisted destination type, which then falls back to the
        // global performance data interval.
        return settings != null ? settings.getPublishInterval()
                : BaseConfigManager.getConfigurationBean().getPerformanceDataInterval();
    }

    private static PgMenDestinationSettings settingsOf(DestinationConfigType type) {
        if (type == null) {
            return null;
        }
        switch (type) {
            case GATEWAY:
                return PgMenConfiguration.inst();
            case JDBC:
                return PgMenJdbcConfiguration.inst();
            case APIPORTAL:
                return PgMenPortalConfiguration.inst();
            case ELASTICSEARCH:
                return PgMenESConfiguration.inst();
            case DES:
                return PgMenDESConfiguration.inst();
            case CENTRASITE:
                return PgMenCSConfiguration.inst();
            default:
                return null;
        }
    }

    private static int ticksFor(int minutes) {
        int tickSeconds = Math.max(1, BaseConfigManager.getConfigurationBean().getTickInterval());
        // Example with 60-second ticks: 5 minutes is 300/60 = 5 ticks; with 600-second ticks it
        // rounds down to 0 and is raised to 1. A tick interval below 1 counts as 1.
        return Math.max(1, minutes * 60 / tickSeconds);
    }
}
