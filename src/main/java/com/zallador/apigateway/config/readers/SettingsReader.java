/*
 * Writes the "settings" section. It converts the stored "settings" configuration straight into
 * iData, then renames the resulting allSettings entry to settings.
 */
package com.zallador.apigateway.config.readers;

import com.zallador.apigateway.api.model.configuration.Configuration;
import com.zallador.apigateway.config.ConfigurationContext;
import com.zallador.apigateway.config.IConfigurationReader;
import com.zallador.apigateway.config.utils.ConfigurationUtils;
import com.zallador.apigateway.core.manager.ConfigurationManager;
import com.zallador.apigateway.is.converter.Converter;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;

public class SettingsReader implements IConfigurationReader {
	public static final String ALL_SETTINGS = "allSettings";

	@Override
	public void writeToIData(ConfigurationContext configurationContext, IData iData) throws Exception {
		if (configurationContext == null || configurationContext.getApiGatewayConfigIData() == null) {
			return;
		}
		IDataCursor cursor = iData.getCursor();
		ConfigurationManager configMgr = ConfigurationUtils.getConfigurationManager();
		Converter configurationConverter = ConfigurationUtils.getConfigurationConverter();
		Configuration config = configMgr.getConfiguration(getKey());
		// The converter writes into the caller's cursor directly, so its allSettings entry lands
		// in iData itself.
		configurationConverter.convertToIData(config, cursor);
		IData allSettings = IDataUtil.getIData(cursor, ALL_SETTINGS);
		// Removing the entry before putting it back leaves only the settings key, rather than two
		// names pointing at the same document.
		IDataUtil.remove(cursor, ALL_SETTINGS);
		IDataUtil.put(cursor, getKey(), allSettings);
	}

	@Override
	public String getKey() {
		return "settings";
	}

}
