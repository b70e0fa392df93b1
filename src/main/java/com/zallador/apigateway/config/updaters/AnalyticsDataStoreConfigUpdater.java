/*
 * Applies the analytics data store section of the gateway configuration. When that section is
 * present, it builds the context's property map, lets the secrets handler work on it, and hands it
 * to ModifyAnalyticsDataStoreProperties with the install root and instance name. A non-empty
 * pending-restart flag is then cleared and the configuration marked dirty. It runs without a
 * running server.
 */
package com.zallador.apigateway.config.updaters;

import com.zallador.apigateway.config.ConfigurationContext;
import com.zallador.apigateway.config.ConfigurationLogger;
import com.zallador.apigateway.config.models.AnalyticsDataStore;
import com.zallador.apigateway.config.secrets.handlers.AnalyticsDataStoreSecretsHandler;
import com.zallador.apigateway.config.utils.Utils;
import com.zallador.apigateway.tools.docker.ModifyAnalyticsDataStoreProperties;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;

import java.io.IOException;
import java.util.Map;

public class AnalyticsDataStoreConfigUpdater extends AbstractConfigurationUpdater {

  private static final PGLoggingResources LOG_RES = new PGLoggingResources(AnalyticsDataStoreConfigUpdater.class, ILoggerProvider.LoggingFacility.CONFIGURATION);

  @Override
  public void update(ConfigurationContext context) throws IOException {
    AnalyticsDataStore analyticsDataStore = context.getApiGatewayConfig().getAnalyticsDataStore();
    if (analyticsDataStore == null) {
      return;
    }

    LOG_RES.logger().debugString("Updating Analytics Data Store configuration: " + analyticsDataStore);

    Map<String, String> properties = getProperties(context);
    // The secrets handler receives the same map before it is processed, so anything it changes in
    // the map is what the modifier sees.
    new AnalyticsDataStoreSecretsHandler().retrieveSecrets(properties);
    new ModifyAnalyticsDataStoreProperties(sagHome, instance, new ConfigurationLogger(LOG_RES.logger())).process(properties);
    if (!Utils.isEmpty(analyticsDataStore.getPendingRestart())) {
      analyticsDataStore.setPendingRestart(Boolean.FALSE.toString());
      context.setDirtyConfig(true);
    }
  }

  @Override
  public boolean isRunningServerRequired() {
    return false;
  }
}
