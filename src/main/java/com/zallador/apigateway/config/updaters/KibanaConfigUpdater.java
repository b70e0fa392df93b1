/*
 * Applies the Kibana section of the gateway configuration through KibanaSecretsHandler and
 * ModifyKibanaProperties, with no running server needed. Unlike the other updaters here, it also
 * runs when the section is absent, using a temporary default.
 */
package com.zallador.apigateway.config.updaters;

import com.zallador.apigateway.config.ConfigurationContext;
import com.zallador.apigateway.config.ConfigurationLogger;
import com.zallador.apigateway.config.models.Kibana;
import com.zallador.apigateway.config.secrets.handlers.KibanaSecretsHandler;
import com.zallador.apigateway.config.utils.Utils;
import com.zallador.apigateway.tools.docker.ModifyKibanaProperties;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;

import java.io.IOException;
import java.util.Map;

public class KibanaConfigUpdater extends AbstractConfigurationUpdater {

  private static final PGLoggingResources LOG_RES = new PGLoggingResources(KibanaConfigUpdater.class, ILoggerProvider.LoggingFacility.CONFIGURATION);

  @Override
  public void update(ConfigurationContext context) throws IOException {
    Kibana kibana = context.getApiGatewayConfig().getKibana();
    
    // When the section is missing, a Kibana with autostart "true" is set on the config before
    // getProperties runs, and propertiesChanged is flagged. The later reset to null keeps that
    // default out of the config.
    boolean wasKibanaNull = false;
    if (kibana == null) {
      wasKibanaNull = true;
      kibana = new Kibana();
      kibana.setAutostart(Boolean.TRUE.toString());
      context.getApiGatewayConfig().setKibana(kibana);
      context.setPropertiesChanged(true);
    }

    LOG_RES.logger().debugString("Updating Kibana configuration: " + kibana);

    Map<String, String> properties = getProperties(context);
    new KibanaSecretsHandler().retrieveSecrets(properties);

    new ModifyKibanaProperties(sagHome, instance, new ConfigurationLogger(LOG_RES.logger())).process(properties);
    
    // The pending-restart reset applies only to a section that was already present, so the
    // temporary default never sets dirtyConfig.
    if (wasKibanaNull) {
      context.getApiGatewayConfig().setKibana(null); // don't persist updated kibana config that was null beforehand
    } else if (!Utils.isEmpty(kibana.getPendingRestart())) {
      kibana.setPendingRestart(Boolean.FALSE.toString());
      context.setDirtyConfig(true);
    }
  }

  @Override
  public boolean isRunningServerRequired() {
    return false;
  }
}
