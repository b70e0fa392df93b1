/*
 * Base for configuration source updaters, holding the source being updated and a logger.
 * Subclasses find the backing file from the source's "location" property, creating it only for
 * CC_YAML sources. They build YAML output by reading the source's current configuration through a
 * provider from the factory, then deep-merging the new settings over it.
 */
package com.zallador.apigateway.config.source.updaters;

import com.zallador.apigateway.config.ConfigurationProviderFactory;
import com.zallador.apigateway.config.IConfigurationLogger;
import com.zallador.apigateway.config.IConfigurationProvider;
import com.zallador.apigateway.config.IConfigurationSourceUpdater;
import com.zallador.apigateway.config.models.APIGatewayConfig;
import com.zallador.apigateway.config.models.APIGatewayYAMLConfig;
import com.zallador.apigateway.config.models.ConfigurationSource;
import com.zallador.apigateway.config.models.ConfigurationSourceType;
import com.zallador.apigateway.config.utils.Utils;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.util.Map;

public abstract class AbstractConfigurationSourceUpdater implements IConfigurationSourceUpdater {

  protected ConfigurationSource configurationSource;
  protected IConfigurationLogger logger;

  protected AbstractConfigurationSourceUpdater(ConfigurationSource configurationSource,
      IConfigurationLogger logger) {
    this.configurationSource = configurationSource;
    this.logger = logger;
  }

  /**
   * @return configuration file
   */
  protected File getConfigurationFile() throws IOException, URISyntaxException {
    Map<String, Object> properties = configurationSource.getProperties();
    // A source without properties has no location, so no file is returned.
    if (properties == null) {
      return null;
    }
    String filePath = (String) properties.get("location");
    // The file is created when missing only for CC_YAML sources; otherwise a missing file yields
    // null.
    return Utils.getConfigurationFile(filePath,
        ConfigurationSourceType.CC_YAML == configurationSource.getType(), logger);

  }

  protected APIGatewayYAMLConfig buildAPIGatewayYAMLConfig(APIGatewayConfig apigw)
      throws Exception {
    IConfigurationProvider provider =
        ConfigurationProviderFactory.getProvider(configurationSource, logger);
    APIGatewayConfig existingConfig = provider.get(configurationSource);
    // Argument order lets fields in apigw override existing ones, while null fields and a null
    // existing config are skipped by the merge.
    APIGatewayConfig merged = Utils.merge(existingConfig, apigw);
    APIGatewayYAMLConfig yamlConfig = new APIGatewayYAMLConfig();
    yamlConfig.setApigw(merged);
    return yamlConfig;
  }
}
