/*
 * Clears collected metrics when an API is deleted: onDelete reads the API's id, fetches the
 * apiMetricsCollector bean and asks it to remove that id's entry. Create, update and load events
 * do nothing.
 */
package com.zallador.apigateway.core.api.listener;

import com.zallador.apigateway.api.events.GatewayEventListener;
import com.zallador.apigateway.api.model.GatewayAPI;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.metrics.IAPIMetricsCollector;

public class MetricsAPIListener implements GatewayEventListener<GatewayAPI> {

    private static PGLoggingResources LOGGER = new PGLoggingResources(MetricsAPIListener.class, ILoggerProvider.LoggingFacility.SERVICE_MANAGEMENT);

    @Override
    public void onCreate(GatewayAPI na) {
        //Nothing to be handle on this stage
    }

    @Override
    public void onUpdate(GatewayAPI na, GatewayAPI na1) {
        //Nothing to be handle on this stage
    }

    @Override
    public void onDelete(GatewayAPI apiObject) {
        String apiId = apiObject.getId();
        LOGGER.logger().traceString(() -> "Delete metrics for API " + apiId);
        // The collector is looked up from the bean registry on each delete rather than held by the
        // listener.
        IAPIMetricsCollector metrics = ((IAPIMetricsCollector) BeanConfigUtil.getInstance().getBean("apiMetricsCollector"));
        metrics.remove(apiId);
    }

    @Override
    public void onLoad(GatewayAPI apiObject) {
    }

}
