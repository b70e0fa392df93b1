/*
 * Reads a gateway configuration from a YAML file for sources of type YAML or CC_YAML, and returns
 * null for any other type. The file path comes from the source's "location" entry and is resolved
 * through Utils.getConfigurationFile. Jackson's YAML mapper binds the whole document to
 * APIGatewayYAMLConfig, and the object from its getApigw is returned. An unresolved file or an
 * IOException gives null, with a debug or error log entry.
 */
package com.zallador.apigateway.config.providers;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory;
import com.zallador.apigateway.config.IConfigurationLogger;
import com.zallador.apigateway.config.models.APIGatewayConfig;
import com.zallador.apigateway.config.models.APIGatewayYAMLConfig;
import com.zallador.apigateway.config.models.ConfigurationSource;
import com.zallador.apigateway.config.models.ConfigurationSourceType;
import com.zallador.apigateway.config.utils.Utils;

import java.io.File;
import java.io.IOException;
import java.util.Map;

public class YAMLFileConfigurationProvider extends AbstractConfigurationProvider {

	public YAMLFileConfigurationProvider(IConfigurationLogger logger) {
		super(logger);
	}

	@Override
	public APIGatewayConfig get(ConfigurationSource configSource) throws Exception {
		// The two YAML source types are read identically here, so both are accepted.
		if (ConfigurationSourceType.YAML != configSource.getType() && ConfigurationSourceType.CC_YAML != configSource.getType()) {
			return null;
		}

		Map<String, Object> properties = configSource.getProperties();
		if (properties == null) {
			return null;
		}

		// A non-String "location" throws ClassCastException, which propagates because it is not an
		// IOException.
		String filepath = (String) properties.get("location");
		File file = Utils.getConfigurationFile(filepath, false, logger);
		if (file == null) {
			logger.debugString("File not found for configuration source: " + configSource, getClass());
			return null;
		}

		logger.debugString("Retrieving configuration from YAML file source: " + configSource, getClass());

		APIGatewayConfig config = null;
		try {
			ObjectMapper mapper = new ObjectMapper(new YAMLFactory());
			// Jackson's parse and mapping exceptions extend IOException, so malformed YAML reaches
			// the catch below instead of propagating.
			APIGatewayYAMLConfig yamlConfig = mapper.readValue(file, APIGatewayYAMLConfig.class);
			config = yamlConfig.getApigw();
		} catch (IOException e) {
			logger.errorString("Error loading configuration from YAML file source. ConfigurationSource: " + configSource + ", Reason: " + e.getMessage(), getClass());
		}

		return config;
	}

}
