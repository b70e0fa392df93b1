/*
 * Supplies the "cluster" section of the exported configuration as a ClusterSettings object.
 * writeToIData hands ConfigurationUtils.writeToIData four things: a converter, the reader itself,
 * a test for missing cluster data and a fallback. The converter copies the configured Cluster
 * fields. The fallback instead calls the server's getClusterSettings query service and maps its
 * JSON reply onto ClusterSettings.
 */
package com.zallador.apigateway.config.readers;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.zallador.apigateway.api.model.administration.ClusterSettings;
import com.zallador.apigateway.config.ConfigurationContext;
import com.zallador.apigateway.config.IConfigurationReader;
import com.zallador.apigateway.config.models.Cluster;
import com.zallador.apigateway.config.utils.ConfigurationUtils;
import com.zallador.apigateway.is.util.CommonUtils;
import com.wm.app.b2b.server.Service;
import com.wm.data.IData;
import com.wm.data.IDataFactory;

public class ClusterConfigReader implements IConfigurationReader {

	@Override
	public void writeToIData(ConfigurationContext configurationContext, IData iData) throws Exception {
		// A null context writes nothing, so the caller's document is left unchanged.
		if (configurationContext == null) {
			return;
		}
		ConfigurationUtils.writeToIData(configurationContext, iData,this::convertToClusterSettings,this,this::needFallBack,this::fallback);
	}
	
	private ClusterSettings convertToClusterSettings(ConfigurationContext context) {
		// Returns null rather than throwing when the context, its gateway config or its cluster is
		// missing; the same test is also passed on separately as the fallback condition.
		if(needFallBack(context)) {
			return null;
		}
		// Copies seven fields one to one with no defaults or checks, so null Cluster fields stay
		// null in the result.
		ClusterSettings clusterSettings = new ClusterSettings();
		Cluster cluster = context.getApiGatewayConfig().getCluster();
		clusterSettings.setActionOnStartupError(cluster.getActionOnStartupError());
		clusterSettings.setClusterAware(cluster.getAware());
		clusterSettings.setClusterName(cluster.getName());
		clusterSettings.setClusterSessTimeout(cluster.getSessTimeout());
		clusterSettings.setPendingRestart(cluster.getPendingRestart());
		clusterSettings.setTsaURLs(cluster.getTsaUrls());
		clusterSettings.setTerracottaLicenseFileName(cluster.getTerracottaLicenseFileName());
		return clusterSettings;
	}
	private ClusterSettings fallback(){
		// The empty pipeline is filled in place by the invoked service and then read back as a
		// document.
		IData pipeline = IDataFactory.create();
		try {
			Service.doInvoke("wm.server.query", "getClusterSettings", pipeline);
			String json = CommonUtils.documentToJsonString(pipeline);
			ObjectMapper mapper = new ObjectMapper();
			mapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
			// Unknown properties are ignored, so extra keys in the service reply don't stop the
			// mapping onto ClusterSettings.
			mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
			return mapper.readValue(json, ClusterSettings.class);			
		}catch(Exception e) {
			return null;
		}
	}
	
	private boolean needFallBack(ConfigurationContext context) {
		return context == null || context.getApiGatewayConfig() == null
			|| context.getApiGatewayConfig().getCluster() == null ;
	}


	@Override
	public String getKey() {
		return "cluster";
	}

}
