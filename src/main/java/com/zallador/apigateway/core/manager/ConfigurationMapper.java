package com.zallador.apigateway.core.manager;

import com.zallador.apigateway.api.model.alias.ConfigMapper;
import com.zallador.apigateway.api.model.configuration.Configuration;

/**
 * A helper class that adds or removes an entity id in a configuration's entity id set
 */
public class ConfigurationMapper {

	private ConfigurationTemplate configTemplate; 
	
	public ConfigurationMapper(ConfigurationTemplate configTemplate) {
		this.configTemplate = configTemplate; 
	}
	
	public Configuration add(ConfigMapper mappedObj) {
 		// Adding an id already present leaves the set unchanged.
 		return this.configTemplate.execute(mappedObj,(entityIds) -> entityIds.add(mappedObj.getEntityId()));
	}
	
	public Configuration remove(ConfigMapper mappedObj) {
 		// Removing an absent id leaves the set unchanged; the returned configuration still carries
 		// the full property map.
 		return this.configTemplate.execute(mappedObj, (entityIds) -> entityIds.remove(mappedObj.getEntityId()));
	}
}
