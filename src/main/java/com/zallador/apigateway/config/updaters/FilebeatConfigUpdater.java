/*
 * Applies the Filebeat section of the gateway configuration when present. The context's property
 * map goes through FilebeatSecretsHandler and then ModifyFilebeatProperties for this install root
 * and instance. A non-empty pending-restart value is reset to "false" and marks the configuration
 * dirty. No running server is needed.
 */
package com.zallador.apigateway.config.updaters;

import com.zallador.apigateway.config.ConfigurationContext;
import com.zallador.apigateway.config.ConfigurationLogger;
import com.zallador.apigateway.config.models.Filebeat;
import com.zallador.apigateway.config.secrets.handlers.FilebeatSecretsHandler;
import com.zallador.apigateway.config.utils.Utils;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;

import java.io.IOException;
import java.util.Map;

public class FilebeatConfigUpdater extends AbstractConfigurationUpdater {

  private static final PGLoggingResources LOG_RES = new PGLoggingResources(FilebeatConfigUpdater.class, ILoggerProvider.LoggingFacility.CONFIGURATION);

  @Override
  public void update(ConfigurationContext context) throws IOException {
    Filebeat filebeat = context.getApiGatewayConfig().getFilebeat();
    if (filebeat == null) {
      return;
    }

    LOG_RES.logger().debugString("Updating Filebeat configuration: " + filebeat);

    Map<String, String> properties = getProperties(context);
    // Secrets are handled on the map first, so the modifier processes the map as the handler
    // leaves it.
    new FilebeatSecretsHandler().retrieveSecrets(properties);
    new ModifyFilebeatProperties(sagHome, instance, new ConfigurationLogger(LOG_RES.logger())).process(properties);
    if (!Utils.isEmpty(filebeat.getPendingRestart())) {
      filebeat.setPendingRestart(Boolean.FALSE.toString());
      context.setDirtyConfig(true);
    }
  }

  @Override
  public boolean isRunningServerRequired() {
    return false;
  }
}
