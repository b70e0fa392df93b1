/*
 * Applies a changed events refresh interval to the tenant's analytics event indices in the data
 * store. onUpdate reacts only to the "extended" configuration and returns early when the
 * "eventsRefreshInterval" property is unchanged. Otherwise it builds a settings payload and sends
 * it, with the index names, through the API repository's data store client. The repository and the
 * tenant provider are looked up by bean name on each call.
 */
package com.zallador.apigateway.core.configuration.listeners;

import com.zallador.apigateway.api.events.GatewayEventListener;
import com.zallador.apigateway.api.model.configuration.Configuration;
import com.zallador.apigateway.core.datastore.repo.GatewayAPIRepository;
import com.zallador.apigateway.core.init.TenantInfoProvider;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;

import java.util.Arrays;
import java.util.List;

public class EventsRefreshIntervalListener implements GatewayEventListener<Configuration> {

    public static final String BEAN_NAME = "EventsRefreshIntervalListener";

    private static PGLoggingResources loggingResources =
            new PGLoggingResources(EventsRefreshIntervalListener.class, ILoggerProvider.LoggingFacility.GATEWAY_IS);

    @Override
    public void onCreate(Configuration obj) {
    }

    @Override
    public void onDelete(Configuration obj) {
    }

    @Override
    public void onUpdate(Configuration newObj, Configuration oldObj) {
        try {
            if (newObj == null || !"extended".equals(newObj.getConfigId())) {
                return;
            }

            String newValue = (String) newObj.getProperties().get("eventsRefreshInterval");
            // With no old configuration, the new interval is always sent. With one, equals is
            // called on the new value, so an old value that is null also counts as a change.
            if (oldObj != null) {
                String oldValue = (String) oldObj.getProperties().get("eventsRefreshInterval");
                if (newValue.equals(oldValue)) {
                    return;
                }
            }

            loggingResources.logger().debugString("EventsRefreshIntervalListener called");

            String indicesName = formEventsIndicesName();
            String eventsRefreshInterval = newValue;
            // For an interval of "30s" the payload is {"index.refresh_interval": "30s"}, with the
            // value inserted as it stands.
            String payload = String.format("{\"index.refresh_interval\": \"%s\"}", eventsRefreshInterval);

            GatewayAPIRepository repository = (GatewayAPIRepository) BeanConfigUtil.getInstance().getBean("apiRepository");
            // Failures here, including a bean lookup that fails, are logged by the catch and not
            // rethrown.
            repository.getDataStoreClient().updateSettings(indicesName, payload);
        } catch (Exception e) {
            loggingResources.logger().errorStackTrace(e.getMessage(), e);
        }
    }

    /**
     * Builds one comma-separated string of the seven event index names for the current tenant. For
     * tenant id "t1" the first entry is gateway_t1_analytics_monitorevents.
     */
    private String formEventsIndicesName() {
        TenantInfoProvider tenantBean = (TenantInfoProvider) BeanConfigUtil.getInstance().getBean("tenantInfoProvider");
        String analyticsIndexPrefix = String.format("gateway_%s_analytics_", tenantBean.getTenantId());
        List<String> eventsIndices = Arrays.asList(
                analyticsIndexPrefix + "monitorevents",
                analyticsIndexPrefix + "lifecycleevents",
                analyticsIndexPrefix + "threatprotectionevents",
                analyticsIndexPrefix + "policyviolationevents",
                analyticsIndexPrefix + "performancemetrics",
                analyticsIndexPrefix + "errorevents",
                analyticsIndexPrefix + "transactionalevents"
        );

        return String.join(",", eventsIndices);
    }

    @Override
    public void onLoad(Configuration obj) {
    }
}
