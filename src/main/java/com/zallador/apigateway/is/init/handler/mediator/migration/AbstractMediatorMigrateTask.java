/*
 * Copies mediator properties into one stored gateway configuration, and the concrete tasks each
 * supply the configuration id, list mode and logger. migrate loads that configuration and starts
 * from a copy of its current properties. It then renames each mapped mediator key to its gateway
 * key and translates or list-wraps the value. Last, it lets the subclass add fixed entries and
 * saves the result through the configuration manager.
 */
package com.zallador.apigateway.is.init.handler.mediator.migration;

import com.zallador.apigateway.api.model.configuration.Configuration;
import com.zallador.apigateway.core.manager.ConfigurationManager;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.logging.PGLoggingResources;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public abstract class AbstractMediatorMigrateTask implements MediatorMigrateTask {

	/**
	 * Maps mediator property names to gateway property names. Only keys listed here are read from
	 * the input, and if the setter stores null, migrate returns without saving.
	 */
	private Map<String, String> mediatorKeyGatewayKeyMap = new HashMap<>();
	/**
	 * Keyed by gateway key, a dot and the raw mediator value. For example, gateway key port with
	 * mediator value 25 is looked up as port.25; a match replaces the value, and otherwise the
	 * value is kept.
	 */
	private Map<String, String> mediatorValueGatewayValueMap = new HashMap<>();

	public Map<String, String> getMediatorKeyGatewayKeyMap() {
		return this.mediatorKeyGatewayKeyMap;
	}

	public void setMediatorKeyGatewayKeyMap(Map<String, String> mediatorKeyGatewayKeyMap) {
		this.mediatorKeyGatewayKeyMap = mediatorKeyGatewayKeyMap;
	}

	public void setMediatorValueGatewayValueMap(Map<String, String> mediatorValueGatewayValueMap) {
		this.mediatorValueGatewayValueMap = mediatorValueGatewayValueMap;
	}

	public void migrate(Properties properties, String configurationId, boolean isListValue) {
		this.getLogger().logger().info("0300.0206", this.getClass().getSimpleName(), configurationId);

		ConfigurationManager configurationManager = (ConfigurationManager) BeanConfigUtil.getInstance().getBean("configManager");

		Configuration configuration = configurationManager.getConfiguration(configurationId);
		if (configuration == null) {
			this.getLogger().logger().error("0300.0201", "Configuration " + configurationId + " not found");
			return;
		}
		Configuration.Builder builder = new Configuration.Builder(configuration);
		Map<String, Object> configurationPropertiesMap = configuration.getProperties();

		// Starting from the existing properties keeps gateway keys that have no mediator
		// counterpart. A missing or empty mediator value also leaves the current gateway value
		// unchanged.
		Map<String, Object> propertiesMap = new HashMap<>();
		if (mediatorKeyGatewayKeyMap == null) {
			return;
		}

		if (configurationPropertiesMap != null) {
			propertiesMap.putAll(configurationPropertiesMap);
		}

		mediatorKeyGatewayKeyMap.keySet().stream().forEach(key -> {

			String mediatorValue = properties.getProperty(key);
			if ( (mediatorValue != null) && !"".equals(mediatorValue)) {
				String apigwKey = mediatorKeyGatewayKeyMap.get(key);
				Object value = mediatorValue;
				
				// List values skip translation and become a one-element list.
				if (isListValue) {
					value = new ArrayList<>(1);
                    ArrayList<String> val = (ArrayList<String>) value;
					val.add(mediatorValue);
				} else {
					String keyValue = apigwKey + "." + value;
					if (mediatorValueGatewayValueMap.containsKey(keyValue)) {
						value = mediatorValueGatewayValueMap.get(keyValue);
					}
				}

				propertiesMap.put(apigwKey, value);
				this.getLogger().logger().info("0300.0207", this.getClass().getSimpleName(), key, mediatorValue, apigwKey);
			} else {
				this.getLogger().logger().info("0300.0208", this.getClass().getSimpleName(), key);
			}

		});

		// Runs after the mapping, so a subclass entry overrides a mapped value under the same key.
		addTaskSpecificProperties(propertiesMap);

		builder.withProperties(propertiesMap);

		try {
			configurationManager.save(builder.build());

		} catch (Exception e) {
			this.getLogger().logger().error("0300.0201", e.getMessage());
		}

	}

	protected abstract void addTaskSpecificProperties(Map<String, Object> configurationPropertiesMap);

	protected abstract PGLoggingResources getLogger();

}
