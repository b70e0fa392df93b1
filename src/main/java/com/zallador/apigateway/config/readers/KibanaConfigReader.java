/*
 * Supplies the "kibana" section. If the configured Kibana block is missing or has no dashboard
 * instance, the fallback builds a Kibana model. Its only field is the dashboardInstance property
 * of the "dashboard" configuration held by the configManager bean.
 */
package com.zallador.apigateway.config.readers;

import com.zallador.apigateway.api.model.configuration.Configuration;
import com.zallador.apigateway.config.ConfigurationContext;
import com.zallador.apigateway.config.IConfigurationReader;
import com.zallador.apigateway.config.models.Kibana;
import com.zallador.apigateway.config.utils.ConfigurationUtils;
import com.zallador.apigateway.core.manager.ConfigurationManager;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.utils.CollectionUtils;
import com.wm.data.IData;

public class KibanaConfigReader implements IConfigurationReader {

	@Override
	public void writeToIData(ConfigurationContext configurationContext, IData iData) throws Exception {
		if (configurationContext == null) {
			return;
		}
		// The converter reads the captured context, not its argument, and yields null when there
		// is no gateway config.
		ConfigurationUtils.writeToIData(configurationContext, iData,context -> configurationContext.getApiGatewayConfig() == null ? null:
				configurationContext.getApiGatewayConfig().getKibana(),this,this::needFallBack,this::fallback);		
	}
	
	private boolean needFallBack(ConfigurationContext context) {
		// A Kibana block with a null or empty dashboard instance counts as missing, so the
		// fallback value replaces the whole block.
		return context == null || context.getApiGatewayConfig() == null || context.getApiGatewayConfig().getKibana() == null
				 || CollectionUtils.eitherNullOrEmpty(context.getApiGatewayConfig().getKibana().getDashboardInstance());
	}

	private Kibana fallback() {
		Kibana kibana = new Kibana();
		ConfigurationManager configMgr = (ConfigurationManager) BeanConfigUtil.getInstance()
				.getBean("configManager");
		Configuration dashboard = configMgr.getConfiguration("dashboard");
		// Only dashboardInstance is copied; other properties of the dashboard configuration are
		// not carried into the Kibana model.
		String dashboardInstance = (String) dashboard.getProperties().get("dashboardInstance");
		kibana.setDashboardInstance(dashboardInstance);
		return kibana;
	}
	
	@Override
	public String getKey() {
		return "kibana";
	}

}
