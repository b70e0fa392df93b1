package com.zallador.apigateway.migration.handlers;

import com.zallador.apigateway.migration.core.MigrationContext;

import java.util.HashMap;
import java.util.Map;

public class ConfigurationMigrationHandler extends AbstractAssetMigrationHandler {
	
	public ConfigurationMigrationHandler(String resourcesLoc) {
		super(resourcesLoc);
	}

	@Override
	protected String getElasticsearchType() {
		return "configurations";
	}

	@Override
	protected Map<String,Object> getOtherValues(MigrationContext context, String objectName, Object misc) throws Exception{
		Map<String,Object> otherValues = new HashMap<>();
		// Expose the configuration id as the document id
		if(misc instanceof Map) {
			// configId is copied under "id" only when misc is a Map. Otherwise the returned map
			// stays empty.
			otherValues.put("id", ((Map)misc).get("configId"));
		}
		return otherValues;
	}
	
	/**
	 * Configurations are identified by their configId field instead of the default id field.
	 */
	@Override
	protected String getAssetId(Map resource){
		// A resource without configId throws a NullPointerException here.
		return resource.get("configId").toString();
	}

}
