/*
 * Merges the settings section of the configuration document into the stored "extended"
 * configuration and then applies its watt keys through the property manager. The settings document
 * is converted to JSON and read into a Settings model. Each extended key overwrites or adds a
 * property in a copy of the existing extended properties. The rebuilt configuration keeps the
 * existing config id, user name and internal ports and is saved before the watt properties are
 * set.
 */
package com.zallador.apigateway.config.updaters;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.zallador.apigateway.api.model.configuration.Configuration;
import com.zallador.apigateway.api.model.configuration.Settings;
import com.zallador.apigateway.config.ConfigurationContext;
import com.zallador.apigateway.config.utils.ConfigurationUtils;
import com.zallador.apigateway.core.administration.ISWattPropertyManager;
import com.zallador.apigateway.core.manager.ConfigurationManager;
import com.zallador.apigateway.is.util.CommonUtils;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;

import java.util.HashMap;
import java.util.Map;

public class SettingsUpdater extends AbstractConfigurationUpdater {

	@Override
	public void update(ConfigurationContext context) throws Exception {

		if (context.getApiGatewayConfigIData() == null) {
			return;
		}

		ConfigurationManager configurationManager = ConfigurationUtils.getConfigurationManager();
		ISWattPropertyManager isWattPropertyManager = ConfigurationUtils.getISWattPropertyManager();

		IData settings = getAllSettingsIdata(context);
		// A document without apigw.settings is left to other updaters and changes nothing here.
		if (settings == null) {
			logger.debugString(() -> "Not an intended updater for the incoming configId");
			return;
		}

		ObjectMapper mapper = new ObjectMapper();

		String payload = CommonUtils.documentToJsonString(settings);

		// Converting the Json String to the settings object
		Settings setting = mapper.readValue(payload, Settings.class);

		Configuration existingExtendedConfig = configurationManager.getConfiguration("extended");
		Configuration.Builder extendedSettingsBuilder = new Configuration.Builder();
		// Copying the existing properties keeps every key the request does not mention, so the
		// save merges rather than replaces.
		Map<String, Object> extendedProperties = new HashMap<>(existingExtendedConfig.getProperties());

		for (Map.Entry<String, String> entry : setting.getExtendedKeys().entrySet()) {
			extendedProperties.put(entry.getKey(), entry.getValue());
			// Each value is blanked in the Settings model once it has been copied; the properties
			// map keeps the real value.
			entry.setValue("");
		}

		Configuration updatedExtendedConfiguration = extendedSettingsBuilder.withProperties(extendedProperties)
				.withConfigId(existingExtendedConfig.getConfigId())
				.withUserName(existingExtendedConfig.getUserName())
				.withInternalPorts(existingExtendedConfig.getInternalPorts())
				.build();

		configurationManager.save(updatedExtendedConfiguration);
		// Watt properties are set only after the extended configuration save has returned without
		// an exception.
		isWattPropertyManager.setWattProperty(setting.getWattKeys());
	}

	private IData getAllSettingsIdata(ConfigurationContext context) {
		IDataCursor cursor = context.getApiGatewayConfigIData().getCursor();
		IData apigw = IDataUtil.getIData(cursor, "apigw");

		return apigw == null ? null : IDataUtil.getIData(apigw.getCursor(), "settings");
	}

	@Override
	public boolean isRunningServerRequired() {
		return true;
	}
}
