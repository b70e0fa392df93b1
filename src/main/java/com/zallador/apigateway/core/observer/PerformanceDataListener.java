/*
 * Re-runs performance-data publishing for all active APIs when one of six destination
 * configurations changes its metrics flag or publish interval. onUpdate first scans the event's
 * changes for those two keys, then fetches the APIManager bean and maps the config id to a
 * DestinationConfigType. It runs a PerformanceDataDeployer at most once per event. For any other
 * config id neither flag is set, so the bean lookup still happens but no deployer runs.
 */
package com.zallador.apigateway.core.observer;

import com.zallador.apigateway.api.model.GatewayAPI;
import com.zallador.apigateway.core.manager.APIManager;
import com.zallador.apigateway.core.observer.ConfigurationUpdateEvent.ConfigurationChange;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.pgmen.policy.config.DestinationConfigType;
import com.zallador.pg.pgmen.processors.PerformanceDataDeployer;

import java.util.Collection;
import java.util.Iterator;

/**
 * Update Listener class for updating the PerformanceDataDeployer
 * 
 */
public class PerformanceDataListener implements ConfigurationObserver {
	
	// The list of destinationsconfigs which would trigger the method if modified
	private static final String GATEWAY_DESTINATION = "gatewayDestinationConfig";
	private static final String JDBC_DESTINATION = "jdbcDestinationConfig";
	private static final String PORTAL_DESTINATION = "apiPortalDestinationConfig";
	private static final String ES_DESTINATION = "elasticsearchDestinationConfig";
	private static final String DES_DESTINATION = "desDestinationConfig";
	private static final String CS_UDDI_DESTINATION = "centraSiteDestinationEventsConfig";
	private static final String PUBLISH_METRIC_FLAG = "sendPerformanceMetrics";
	private static final String PUBLISH_METICS_INTERVAL = "metricsPublishInterval";

	/*
	 * Method on config change
	 */
	public void onUpdate(ConfigurationUpdateEvent configurationEvent) {
		String configName = configurationEvent.getConfigId();
		boolean isPerfDataIntervalChanged = false;
		boolean isPerfDataFlagChanged = false;
		boolean isSendMetricsEnabled = false;
		
		if(configName != null){
			if (GATEWAY_DESTINATION.equals(configName) || JDBC_DESTINATION.equals(configName)
					|| PORTAL_DESTINATION.equals(configName) || ES_DESTINATION.equals(configName)
					|| DES_DESTINATION.equals(configName) || CS_UDDI_DESTINATION.equals(configName)) {
				// If several changes carry the flag key, the value of the last one wins.
				Iterator<ConfigurationChange> keys = configurationEvent.getChanges().iterator();
				//Need to check for the flag as well as the metrics publish interval
				while (keys.hasNext()) {
					ConfigurationChange changeObj = keys.next();
					String changedKey = changeObj.getProperty();
					if (PUBLISH_METICS_INTERVAL.equals(changedKey)){
						isPerfDataIntervalChanged = true;
					} else if (PUBLISH_METRIC_FLAG.equals(changedKey)){
						Object newValue = changeObj.getNewValue();
						// Boolean.parseBoolean yields true only for "true" in any letter case;
						// null or any other text means sending is disabled.
						isSendMetricsEnabled = Boolean.parseBoolean((String) newValue);
						isPerfDataFlagChanged = true;
					}
				}
			}
				
			// Get the active apis
			APIManager apiManager = (APIManager) BeanConfigUtil.getInstance().getBean("apiManager");
			// A null collection ends handling without running any deployer.
			Collection<GatewayAPI> allActiveAPIs = apiManager.getActiveAPIS();
			if (allActiveAPIs != null) {
				DestinationConfigType destType = null;
				if (GATEWAY_DESTINATION.equals(configName)) {
					destType = DestinationConfigType.GATEWAY;
				} else if(JDBC_DESTINATION.equals(configName)){
					destType = DestinationConfigType.JDBC;						
				} else if (PORTAL_DESTINATION.equals(configName)) {
					destType = DestinationConfigType.APIPORTAL;						
				} else if (ES_DESTINATION.equals(configName)) {
					destType = DestinationConfigType.ELASTICSEARCH;							
				} else if (DES_DESTINATION.equals(configName)) {
					destType = DestinationConfigType.DES;							
				} else if (CS_UDDI_DESTINATION.equals(configName)) {
					// The CS_UDDI_DESTINATION id maps to the METRICS type.
					destType = DestinationConfigType.METRICS;							
				}
				
				
				// If the flag changed then run the deployer with the new flag
				if (isPerfDataFlagChanged){
					PerformanceDataDeployer pdd = new PerformanceDataDeployer(isSendMetricsEnabled,
							destType, allActiveAPIs);
					// run() is called directly, so deployment happens on the thread that delivered
					// the update.
					pdd.run();
				}
				
				// If the interval is changed and the flag was not changed
				if (!isPerfDataFlagChanged && isPerfDataIntervalChanged) {
					boolean enablePerfPublish = true;					
					PerformanceDataDeployer pdd = new PerformanceDataDeployer(enablePerfPublish,
							destType, allActiveAPIs);
					pdd.run();
				}
			}
		}
	}

}
