/*
 * Takes the apigw/logConfig section of the incoming configuration and saves it as a Configuration
 * through the ConfigurationManager. The request's $resourceID is added to the section as configId,
 * and entries with null values are removed. The section is then converted to a Configuration and
 * stamped with the invoking user's name before saving. A configuration without that section is
 * left to other updaters.
 */
package com.zallador.apigateway.config.updaters;

import com.zallador.apigateway.api.model.configuration.Configuration;
import com.zallador.apigateway.config.ConfigurationContext;
import com.zallador.apigateway.config.utils.ConfigurationUtils;
import com.zallador.apigateway.core.manager.ConfigurationManager;
import com.zallador.apigateway.is.converter.Converter;
import com.wm.app.b2b.server.InvokeState;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;

/**
 * Configuration updater to update log configuration.
 */
public class LogConfigUpdater extends AbstractConfigurationUpdater {

	@Override
	public void update(ConfigurationContext context) throws Exception {
		if (context.getApiGatewayConfigIData() == null) {
			return;
		}
		ConfigurationManager configurationManager = ConfigurationUtils.getConfigurationManager();
		Converter configurationConverter = ConfigurationUtils.getConfigurationConverter();

		IData logConfigIdata = getLogConfigIdata(context);
		// No logConfig section means the request is meant for some other updater, so it returns
		// without saving.
		if (logConfigIdata == null) {
			logger.debugString(() -> "Not an intended updater for the incoming configId");
			return;
		}
		// The resource id of the request becomes the configId of the saved configuration.
		String configId = IDataUtil.getString(context.getApiGatewayConfigIData().getCursor(), "$resourceID");
		IDataCursor logConfigCursor = getLogConfigIdata(logConfigIdata, configId).getCursor();

		Configuration logConfig = (Configuration) configurationConverter.convertToObject(logConfigCursor);
		// The converted object is rebuilt through its Builder to carry the current user's name, so
		// an invoking user must be present in InvokeState.
		logConfig = new Configuration.Builder(logConfig).withUserName(InvokeState.getCurrentUser().getName()).build();

		configurationManager.save(logConfig);
	}

	@Override
	public boolean isRunningServerRequired() {
		return true;
	}

	/**
	 * Mutates and returns the same IData it is given. configId is inserted, then null-valued
	 * entries are deleted, with previous() after each delete realigning the cursor before the
	 * loop's next().
	 */
	private IData getLogConfigIdata(IData logConfig, String configId) {
		IDataCursor logConfigCursor = logConfig.getCursor();
		logConfigCursor.insertBefore("configId", configId);
		logConfigCursor.first();

		while (logConfigCursor.next())
			if (logConfigCursor.getValue() == null) {
				logConfigCursor.delete();
				logConfigCursor.previous();
			}

		return logConfig;
	}

	private IData getLogConfigIdata(ConfigurationContext context) {
		IDataCursor cursor = context.getApiGatewayConfigIData().getCursor();
		IData apigw = IDataUtil.getIData(cursor, "apigw");
		// A missing apigw entry yields null here, which update treats as "not this updater".
		return apigw == null ? null : IDataUtil.getIData(apigw.getCursor(), "logConfig");
	}
}
