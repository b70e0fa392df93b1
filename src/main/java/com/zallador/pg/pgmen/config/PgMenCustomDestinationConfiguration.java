/*
 * Works out, from a list of policy actions, which custom destinations publish performance metrics
 * and how often. The single shared instance is reached through inst() and holds no state, so
 * getPerformanceMetricsIntervals depends only on its argument. Each action is first checked with
 * PolicyActionUtil.isCustomDestination. The send flag and the interval are then looked up among
 * its parameters at all levels through ConvertorHelper.
 */
package com.zallador.pg.pgmen.config;

import com.zallador.apigateway.api.model.policy.PolicyAction;
import com.zallador.apigateway.api.model.policy.PolicyActionParameter;
import com.zallador.pg.pgmen.util.PolicyActionUtil;
import com.zallador.pg.policy.ConvertorHelper;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Performance data settings of the custom destinations, read from their policy actions.
 */
public final class PgMenCustomDestinationConfiguration {

    /**
     * Parameter id whose value must parse as true, in any letter case, for the destination to be
     * included.
     */
    static final String SEND_PERFORMANCE_METRICS = "sendPerformanceMetrics";

    static final String METRICS_PUBLISH_INTERVAL = "metricsPublishInterval";

    private static final PgMenCustomDestinationConfiguration INSTANCE = new PgMenCustomDestinationConfiguration();

    private PgMenCustomDestinationConfiguration() {
    }

    public static PgMenCustomDestinationConfiguration inst() {
        return INSTANCE;
    }

    /**
     * For each custom destination that sends performance metrics: its id and publish interval
     * in minutes. Destinations that do not send them are left out.
     */
    public Map<String, Integer> getPerformanceMetricsIntervals(List<PolicyAction> policyActions) {
        // The LinkedHashMap keeps the order of the actions. An action id seen twice keeps its
        // first position but takes the later interval.
        Map<String, Integer> intervals = new LinkedHashMap<>();
        if (policyActions == null) {
            return intervals;
        }
        for (PolicyAction action : policyActions) {
            if (!PolicyActionUtil.isCustomDestination(action)) {
                continue;
            }
            PolicyActionParameter send = ConvertorHelper.getPolicyParameterByIDAtAllLevels(SEND_PERFORMANCE_METRICS,
                    action.getParameters());
            // A missing flag, a null value or any text other than "true" skips the action, so
            // "yes" or "1" leave the destination out.
            if (send == null || !Boolean.parseBoolean(ConvertorHelper.getValue(send.getValues()))) {
                continue;
            }
            PolicyActionParameter interval = ConvertorHelper.getPolicyParameterByIDAtAllLevels(METRICS_PUBLISH_INTERVAL,
                    action.getParameters());
            String value = interval == null ? null : ConvertorHelper.getValue(interval.getValues());
            int minutes;
            try {
                // A missing interval or one that is not an integer falls back to 1 minute. For
                // example, " 7 " becomes 7 after trimming. Zero and negative numbers pass through
                // unchanged.
                minutes = value == null ? 1 : Integer.parseInt(value.trim());
            } catch (NumberFormatException e) {
                minutes = 1;
            }
            intervals.put(action.getId(), minutes);
        }
        return intervals;
    }
}
