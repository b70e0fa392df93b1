/*
 * Applies the Elasticsearch section of the gateway configuration when present. The context's
 * property map passes through ElasticsearchSecretsHandler and then to ModifyESProperties for this
 * install root and instance, with no running server needed.
 */
package com.zallador.apigateway.config.updaters;

import com.zallador.apigateway.config.ConfigurationContext;
import com.zallador.apigateway.config.ConfigurationLogger;
import com.zallador.apigateway.config.models.Elasticsearch;
import com.zallador.apigateway.config.secrets.handlers.ElasticsearchSecretsHandler;
import com.zallador.apigateway.config.utils.Utils;
import com.zallador.apigateway.tools.docker.ModifyESProperties;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;

import java.io.IOException;
import java.util.Map;

public class ElasticsearchConfigUpdater extends AbstractConfigurationUpdater {

  private static final PGLoggingResources LOG_RES = new PGLoggingResources(ElasticsearchConfigUpdater.class, ILoggerProvider.LoggingFacility.CONFIGURATION);

  @Override
  public void update(ConfigurationContext context) throws IOException {
    Elasticsearch elasticsearch = context.getApiGatewayConfig().getElasticsearch();
    // Without an Elasticsearch section nothing is processed and no flag changes.
    if (elasticsearch == null) {
      return;
    }

    LOG_RES.logger().debugString("Updating Elasticsearch configuration: " + elasticsearch);

    Map<String, String> properties = getProperties(context);
    new ElasticsearchSecretsHandler().retrieveSecrets(properties);
    new ModifyESProperties(sagHome, instance, new ConfigurationLogger(LOG_RES.logger())).process(properties);
    // Any pending-restart value that Utils.isEmpty does not treat as empty, "true" or "false"
    // alike, is reset to "false" and dirtyConfig is set. With an empty value neither changes.
    if (!Utils.isEmpty(elasticsearch.getPendingRestart())) {
      elasticsearch.setPendingRestart(Boolean.FALSE.toString());
      context.setDirtyConfig(true);
    }
  }

  @Override
  public boolean isRunningServerRequired() {
    return false;
  }
}
