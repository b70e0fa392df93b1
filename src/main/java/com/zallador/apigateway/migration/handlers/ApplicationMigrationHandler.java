/*
 * Adapts the shared asset migration to applications: it names the "applications" type, supplies no
 * extra values, and reads each asset's id from its "applicationID" entry.
 */
package com.zallador.apigateway.migration.handlers;

import com.zallador.apigateway.migration.core.MigrationContext;

import java.util.Map;

public class ApplicationMigrationHandler extends AbstractAssetMigrationHandler {

	public ApplicationMigrationHandler(String resource) {
		super(resource);
	}


	@Override
	protected String getElasticsearchType() {
		return "applications";
	}

	@Override
	protected Map<String, Object> getOtherValues(MigrationContext context, String esIndex, Object misc) throws Exception {
		return null;
	}

	@Override
	protected String getAssetId(Map asset) {
		// Throws NullPointerException if "applicationID" is absent or maps to null.
		return asset.get("applicationID").toString();
	}
}
