/*
 * Asset migration handler for the Elasticsearch type "strategies"; it supplies no extra values of
 * its own.
 */
package com.zallador.apigateway.migration.handlers;

import com.zallador.apigateway.migration.core.MigrationContext;

import java.util.Map;

public class StrategyMigrationHandler extends AbstractAssetMigrationHandler {

	public StrategyMigrationHandler(String resourceFolder) {
		super(resourceFolder);
	}

	@Override
	protected String getElasticsearchType() {
		return "strategies";
	}

	@Override
	protected Map<String, Object> getOtherValues(MigrationContext context, String migrateToDestination, Object misc) throws Exception {
		// Returning null here means no additional values are contributed for strategies.
		return null;
	}

}
