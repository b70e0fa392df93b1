/*
 * Writes a gateway configuration back to the properties file of the configured source. The
 * inherited getConfigurationFile locates the target and buildAPIGatewayYAMLConfig wraps the
 * config. Jackson's properties mapper flattens the wrapper into dotted keys, which
 * Properties.store writes out. A missing file is skipped with a debug log, and an IOException is
 * logged rather than thrown.
 */
package com.zallador.apigateway.config.source.updaters;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.dataformat.javaprop.JavaPropsMapper;
import com.zallador.apigateway.config.IConfigurationLogger;
import com.zallador.apigateway.config.models.APIGatewayConfig;
import com.zallador.apigateway.config.models.APIGatewayYAMLConfig;
import com.zallador.apigateway.config.models.ConfigurationSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Properties;

public class PropertiesFileConfigurationSourceUpdater extends AbstractConfigurationSourceUpdater {

	public PropertiesFileConfigurationSourceUpdater(ConfigurationSource configurationSource, IConfigurationLogger logger) {
		super(configurationSource, logger);
	}

	@Override
	public void update(APIGatewayConfig config) throws Exception {
		File file = getConfigurationFile();
		// A missing file is not created here, so update only rewrites a file that already exists.
		if (file == null) {
			logger.debugString("File not found for configuration source: " + configurationSource, getClass());
			return;
		}

		logger.debugString("Updating Properties file configuration source: " + configurationSource, getClass());

		APIGatewayYAMLConfig yamlConfig = buildAPIGatewayYAMLConfig(config);

		// Opening a FileOutputStream truncates the existing file, and try-with-resources closes it
		// on success or failure.
		try (OutputStream output = new FileOutputStream(file)) {
			JavaPropsMapper propsMapper = new JavaPropsMapper();
			// Null fields are left out, so unset options produce no keys instead of empty values.
			propsMapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
			Properties props = propsMapper.writeValueAsProperties(yamlConfig);
			// With a null comment, store writes only its own timestamp comment line before the
			// entries, in no fixed key order.
			props.store(output, null);
		} catch (IOException e) {
			logger.errorString( "Error while updating Properties file configuration source. Reason: " + e.getMessage(), getClass());
		}
	}

}
