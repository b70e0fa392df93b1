/*
 * Writes the "license" section. The license resource handler fills a fresh pipeline as it would
 * for a GET request, and that whole pipeline is stored under the reader's key.
 */
package com.zallador.apigateway.config.readers;

import com.zallador.apigateway.config.ConfigurationContext;
import com.zallador.apigateway.config.IConfigurationReader;
import com.zallador.apigateway.config.utils.ConfigurationUtils;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;

public class LicenseReader implements IConfigurationReader {

	@Override
	public void writeToIData(ConfigurationContext configurationContext, IData iData) throws Exception {
		// Nothing is written when the context or its request IData is absent.
		if (configurationContext == null || configurationContext.getApiGatewayConfigIData() == null) {
			return;
		}
		IData pipeline = IDataFactory.create();
		ConfigurationUtils.getLicenseResourceHandler().handleGetRequest(pipeline);
		IDataUtil.put(iData.getCursor(), getKey(), pipeline);
	}

	@Override
	public String getKey() {
		return "license";
	}

}
