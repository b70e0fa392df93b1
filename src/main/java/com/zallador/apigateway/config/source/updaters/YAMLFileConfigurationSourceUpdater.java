/*
 * Writes a gateway configuration back to the YAML file of the configured source. The inherited
 * getConfigurationFile and buildAPIGatewayYAMLConfig supply the target file and the wrapper
 * object. Jackson's YAML mapper serializes the wrapper, leaving out null fields. A missing file is
 * skipped with a debug log, and an IOException is logged rather than thrown.
 */
package com.zallador.apigateway.config.source.updaters;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory;
import com.zallador.apigateway.config.IConfigurationLogger;
import com.zallador.apigateway.config.models.APIGatewayConfig;
import com.zallador.apigateway.config.models.APIGatewayYAMLConfig;
import com.zallador.apigateway.config.models.ConfigurationSource;

import java.io.File;
import java.io.IOException;

public class YAMLFileConfigurationSourceUpdater extends AbstractConfigurationSourceUpdater {

	public YAMLFileConfigurationSourceUpdater(ConfigurationSource configurationSource, IConfigurationLogger logger) {
		super(configurationSource, logger);
	}

	@Override
	public void update(APIGatewayConfig config) throws Exception {
		File file = getConfigurationFile();
		if (file == null) {
			logger.debugString("File not found for configuration source: " + configurationSource, getClass());
			return;
		}

		logger.debugString("Updating YAML file configuration source: " + configurationSource, getClass());

		try {
			// The wrapper is built inside the try, so an IOException from building it is logged
			// the same way as a write failure.
			APIGatewayYAMLConfig yamlConfig = buildAPIGatewayYAMLConfig(config);
			ObjectMapper mapper = new ObjectMapper(new YAMLFactory());
			mapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
			// writeValue replaces the file's whole content with the serialized wrapper.
			mapper.writeValue(file, yamlConfig);
		} catch (IOException e) {
			logger.errorString("Error while updating YAML file configuration source. Reason: " + e.getMessage(), getClass());
		}
	}

}
