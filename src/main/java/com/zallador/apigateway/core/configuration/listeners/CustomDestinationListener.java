/*
 * Keeps performance data deployment for all active APIs in step with custom destination policy
 * actions. Create and delete share one path that reads the action's metrics interval and, when
 * there is one, runs a PerformanceDataDeployer in add or remove mode. Update compares the old and
 * new intervals to enable, disable or redeploy. Load and the engage and disengage hooks do
 * nothing.
 */
package com.zallador.apigateway.core.configuration.listeners;

import com.zallador.apigateway.api.model.GatewayAPI;
import com.zallador.apigateway.api.model.policy.PolicyAction;
import com.zallador.apigateway.core.manager.APIManager;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.pgmen.config.PgMenCustomDestinationConfiguration;
import com.zallador.pg.pgmen.policy.IPolicyActionListeners;
import com.zallador.pg.pgmen.policy.config.DestinationConfigType;
import com.zallador.pg.pgmen.processors.PerformanceDataDeployer;
import com.zallador.pg.pgmen.util.PolicyActionUtil;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;

public class CustomDestinationListener implements IPolicyActionListeners {

    @Override
    public void onCreate(PolicyAction policyAction) {
        onCreateOrOnDelete(policyAction, true);
    }

    /**
     * addPolicy is true for create and false for delete. Actions that are not custom destinations,
     * or that yield no metrics interval, return before the API manager is looked up.
     */
    private void onCreateOrOnDelete(PolicyAction policyAction, boolean addPolicy) {
        if (!PolicyActionUtil.isCustomDestination(policyAction)) {
            return;
        }
        Map<String, Integer> metrics  = PgMenCustomDestinationConfiguration.inst().getPerformanceMetricsIntervals(Arrays.asList(policyAction));
        if(metrics.isEmpty()) {
            return;
        }
        APIManager apiManager = (APIManager) BeanConfigUtil.getInstance().getBean("apiManager");
        Collection<GatewayAPI> allActiveAPIs = apiManager.getActiveAPIS();
        String destinationId =  policyAction.getId();
        // The interval is read under the action's own id, so the metrics map has to be keyed by
        // destination id.
        PerformanceDataDeployer pdd = new PerformanceDataDeployer(addPolicy, DestinationConfigType.CUSTOM, allActiveAPIs, destinationId, metrics.get(destinationId));
        pdd.run();
    }

    @Override
    public void onDelete(PolicyAction obj) {
        onCreateOrOnDelete(obj, false);
    }

    @Override
    public void onUpdate(PolicyAction newObj, PolicyAction oldObj) {
        if (!PolicyActionUtil.isCustomDestination(oldObj)) {
            return;
        }
        Map<String, Integer> newMetrics  = PgMenCustomDestinationConfiguration.inst().getPerformanceMetricsIntervals(Arrays.asList(newObj));
        Map<String, Integer> oldMetrics  = PgMenCustomDestinationConfiguration.inst().getPerformanceMetricsIntervals(Arrays.asList(oldObj));
        // A size difference between the two maps counts as a switch of the performance data flag.
        // For example, old empty and new {id=60} deploys with enabled true and interval 60. Old
        // {id=60} and new empty deploys with enabled false and interval -1.
        boolean isPerfDataFlagChanged = oldMetrics.size() != newMetrics.size();
        boolean isNewMetricsEmpty = newMetrics.isEmpty();
        boolean isSendMetricsEnabled = isPerfDataFlagChanged && ! isNewMetricsEmpty;
        APIManager apiManager = (APIManager) BeanConfigUtil.getInstance().getBean("apiManager");
        Collection<GatewayAPI> allActiveAPIs = apiManager.getActiveAPIS();
        String id = newObj.getId();
        if (isPerfDataFlagChanged) {
            PerformanceDataDeployer pdd = new PerformanceDataDeployer(isSendMetricsEnabled, DestinationConfigType.CUSTOM, allActiveAPIs, id, isNewMetricsEmpty? -1: newMetrics.get(id));
            pdd.run();
        } else if (!isNewMetricsEmpty && oldMetrics.get(id).intValue() != newMetrics.get(id).intValue()) {
            PerformanceDataDeployer pdd = new PerformanceDataDeployer(true, DestinationConfigType.CUSTOM, allActiveAPIs, id, newMetrics.get(id));
            pdd.run();
        }
    }

    @Override
    public void onLoad(PolicyAction obj) {
    }

    @Override
    public void disEngagePolicyActions(PolicyAction obj, List<GatewayAPI> additionalEngagedAPIs) throws Exception {

    }

    @Override
    public void engagePolicyActions(PolicyAction obj, List<GatewayAPI> additionalEngagedAPIs) throws Exception {

    }

}
