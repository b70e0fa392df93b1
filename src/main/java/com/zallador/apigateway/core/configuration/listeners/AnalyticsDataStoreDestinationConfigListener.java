/*
 * Writes the analytics data store destination settings through a shared writer whenever that
 * configuration is updated; the other events do nothing. onUpdate filters on the config id
 * "analyticsDataStoreDestinationConfig" and passes the whole new Configuration, not just its
 * properties, to the singleton writer.
 */
package com.zallador.apigateway.core.configuration.listeners;

import com.zallador.apigateway.api.events.GatewayEventListener;
import com.zallador.apigateway.api.model.configuration.Configuration;
import com.zallador.apigateway.core.utils.AnalyticsDataStoreConfigurationWriter;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;

public class AnalyticsDataStoreDestinationConfigListener implements GatewayEventListener<Configuration> {

    public static final String BEAN_NAME = "analyticsDataStoreDestinationConfigListener";

    private static PGLoggingResources loggingResources = new PGLoggingResources(AnalyticsDataStoreDestinationConfigListener.class,
            ILoggerProvider.LoggingFacility.GATEWAY_IS);

    @Override
    public void onCreate(Configuration obj) {
    }

    @Override
    public void onDelete(Configuration obj) {
    }

    @Override
    public void onUpdate(Configuration newObj, Configuration oldObj) {
        try {
            if (!"analyticsDataStoreDestinationConfig".equals(newObj.getConfigId())) {
                return;
            }
            loggingResources.logger().debugString("AnalyticsDataStoreDestinationConfigListener called");
            // The old configuration is never consulted, so every matching update calls the writer
            // again, even when no value changed.
            AnalyticsDataStoreConfigurationWriter.getInstance().writeToFile(newObj);
        } catch (Exception e) {
            // Errors from the filter or from the writer are logged with their stack trace and not
            // rethrown.
            loggingResources.logger().errorStackTrace(e.getMessage(), e);
        }
    }

    @Override
    public void onLoad(Configuration obj) {
    }
}
