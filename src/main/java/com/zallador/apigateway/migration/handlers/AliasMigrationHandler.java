/*
 * Adapts the shared asset migration to aliases by naming the "aliases" Elasticsearch type and
 * supplying no extra values.
 */
package com.zallador.apigateway.migration.handlers;

import com.zallador.apigateway.migration.core.MigrationContext;

import java.util.Map;

public class AliasMigrationHandler extends AbstractAssetMigrationHandler {

	public AliasMigrationHandler(String resource) {
		super(resource);
	}

	@Override
	protected String getElasticsearchType() {
		return "aliases";
	}

	@Override
	protected Map<String, Object> getOtherValues(MigrationContext context, String esIndex, Object misc) throws Exception {
		// Returns null for any context, index or misc argument.
		return null;
	}
}
