/*
 * Supplies the "filebeat" section straight from the configured gateway config, with no fallback
 * source.
 */
package com.zallador.apigateway.config.readers;

import com.zallador.apigateway.config.ConfigurationContext;
import com.zallador.apigateway.config.IConfigurationReader;
import com.zallador.apigateway.config.utils.ConfigurationUtils;
import com.wm.data.IData;

public class FilebeatConfigReader implements IConfigurationReader {

	@Override
	public void writeToIData(ConfigurationContext configurationContext, IData iData) throws Exception {
		// A missing context, gateway config or filebeat block writes nothing. That is why the
		// fallback test below is always false and no fallback supplier is given.
		if (configurationContext == null || configurationContext.getApiGatewayConfig() == null ||
			 configurationContext.getApiGatewayConfig().getFilebeat() == null) {
			return;
		}
		ConfigurationUtils.writeToIData(configurationContext,
            iData,
            apiGatewayConfig -> configurationContext.getApiGatewayConfig().getFilebeat(), this,filebeat -> false,null);
	}

	@Override
	public String getKey() {
		return "filebeat";
	}

}
