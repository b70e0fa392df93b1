/*
 * Reads a gateway configuration from a Java properties file, but only for sources of type
 * PROPERTIES. The file path comes from the source's "location" entry and is resolved through
 * Utils.getConfigurationFile. The loaded properties are passed through ModifyExternalProperties
 * and Utils.replace, then bound by Jackson's properties mapper into an APIGatewayYAMLConfig. Its
 * getApigw result is returned. A wrong type, a missing properties map, an unresolved file or an
 * IOException all give null.
 */
package com.zallador.apigateway.config.providers;

import com.fasterxml.jackson.dataformat.javaprop.JavaPropsMapper;
import com.zallador.apigateway.config.IConfigurationLogger;
import com.zallador.apigateway.config.models.APIGatewayConfig;
import com.zallador.apigateway.config.models.APIGatewayYAMLConfig;
import com.zallador.apigateway.config.models.ConfigurationSource;
import com.zallador.apigateway.config.models.ConfigurationSourceType;
import com.zallador.apigateway.config.utils.Utils;
import com.zallador.apigateway.tools.docker.ModifyExternalProperties;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Map;
import java.util.Properties;

public class PropertiesFileConfigurationProvider extends AbstractConfigurationProvider {

	public PropertiesFileConfigurationProvider(IConfigurationLogger logger) {
		super(logger);
	}

	@Override
	public APIGatewayConfig get(ConfigurationSource configSource) throws Exception {
		// Returning null rather than throwing lets another provider handle a source of a different
		// type.
		if (ConfigurationSourceType.PROPERTIES != configSource.getType()) {
			return null;
		}

		Map<String, Object> configSourceProperties = configSource.getProperties();
		if (configSourceProperties == null) {
			return null;
		}

		// The cast assumes "location" holds a String; any other type fails with
		// ClassCastException, which propagates because only IOException is caught.
		String filePath = (String) configSourceProperties.get("location");
		File file = Utils.getConfigurationFile(filePath, false, logger);
		if (file == null) {
			logger.debugString("File not found for configuration source: " + configSource, getClass());
			return null;
		}

		logger.debugString("Retrieving configuration from Properties file source: " + configSource, getClass());

		APIGatewayConfig config = null;
		Properties yamlProperties = new Properties();
		try (FileInputStream in = new FileInputStream(file)) {
			yamlProperties.load(in);

			// This runs before the underscore/dot replacement, so it sees the keys exactly as
			// written in the file.
			ModifyExternalProperties.makeStandaloneCompatible(yamlProperties);

			Utils.replace(yamlProperties, '_', '.');

			// Jackson's properties mapper treats dot-separated keys as nested paths, so a key
			// "a.b=c" fills field b of the object in field a.
			JavaPropsMapper mapper = new JavaPropsMapper();
			APIGatewayYAMLConfig yamlConfig = mapper.readPropertiesAs(yamlProperties, APIGatewayYAMLConfig.class);

			config = yamlConfig.getApigw();
		} catch (IOException e) {
			// Only the message is logged and config stays null, so a read or binding failure looks
			// to the caller the same as a missing file.
			logger.errorString("Error loading configuration from Properties file source. ConfigurationSource: " + configSource + ", Reason: " + e.getMessage(), getClass());
		}

		return config;
	}

}
