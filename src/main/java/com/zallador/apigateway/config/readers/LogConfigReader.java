/*
 * Writes the "logConfig" section: it loads the Configuration stored under the same id, converts it
 * into a new IData and puts that under the reader's key.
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
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;

public class LogConfigReader implements IConfigurationReader {

	public static final String APIGATEWAY_LOGGER = "apigatewayLogger";


	@Override
	public void writeToIData(ConfigurationContext configurationContext, IData iData) throws Exception {
		if (configurationContext == null || configurationContext.getApiGatewayConfigIData() == null) {
			return;
		}
		IDataCursor cursor = iData.getCursor();
		IData logConfig = IDataFactory.create();
		IDataCursor logConfigCursor = logConfig.getCursor();
		ConfigurationManager configMgr = ConfigurationUtils.getConfigurationManager();
		Converter configurationConverter = ConfigurationUtils.getConfigurationConverter();
		// getKey() doubles as the configuration id, so changing the key also changes which stored
		// configuration is read.
		Configuration config = configMgr.getConfiguration(getKey());
		// Converting into a separate document keeps these fields nested under logConfig instead of
		// mixing them into iData.
		configurationConverter.convertToIData(config, logConfigCursor);
		IDataUtil.put(cursor, getKey(), logConfig);
	}

	@Override
	public String getKey() {
		return "logConfig";
	}

}
