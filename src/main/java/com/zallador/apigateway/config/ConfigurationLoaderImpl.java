/*
 * Builds one gateway configuration from a list of sources. Each source is read by the provider the
 * factory picks for it, and non-null results are kept in source order. The configuration read from
 * environment variables is appended after them, and Utils.merge combines the whole list. The
 * result is null when neither the sources nor the environment produced anything.
 */
package com.zallador.apigateway.config;

import com.zallador.apigateway.config.models.APIGatewayConfig;
import com.zallador.apigateway.config.models.ConfigurationSource;
import com.zallador.apigateway.config.utils.EnvVars;
import com.zallador.apigateway.config.utils.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * Loads configuration from the given sources and from environment variables and merges it.
 *
 */
public class ConfigurationLoaderImpl implements IConfigurationLoader {
  
  /**
   * The same logger is passed on to every provider and to EnvVars, so all loading steps log
   * through one sink.
   */
  private IConfigurationLogger logger;
  
  public ConfigurationLoaderImpl(IConfigurationLogger logger) {
    this.logger = logger;
  }

  @Override
  public APIGatewayConfig loadConfiguration(List<ConfigurationSource> configSources) throws Exception {
    logger.debugString("Loading configuration from sources: " + configSources, getClass());
    
    // Retrieve all configurations
    List<APIGatewayConfig> configList = retrieveConfigurations(configSources);
    // An empty list gives null, not an empty configuration, so callers must handle null.
    if (configList.isEmpty()) return null;
    
    // Merge all configurations to one
    APIGatewayConfig config = Utils.merge(configList);
    return config;
  }
  
  private List<APIGatewayConfig> retrieveConfigurations(List<ConfigurationSource> configSources) throws Exception {
    List<APIGatewayConfig> configList = new ArrayList<>();
    for (ConfigurationSource source : configSources) {
      IConfigurationProvider provider = ConfigurationProviderFactory.getProvider(source, logger);
      APIGatewayConfig config = provider.get(source);
      logger.debugString("APIGatewayConfig loaded from " + source + ": " + config, getClass());
      if (config != null) configList.add(config);
    }
    // The environment-variable configuration is read after every listed source and added last, so
    // it is always the final entry handed to Utils.merge.
    APIGatewayConfig config = (new EnvVars(logger)).process();
    logger.debugString("APIGatewayConfig loaded from ENV vars: " + config, getClass());
    if (config != null) configList.add(config);
    return configList;
  }
}
