/*
 * Base for the migration REST handlers. It holds the path-parameter values and the
 * MigrationManager that subclasses call. By default POST, GET and DELETE do nothing, and PUT and
 * PATCH throw UnsupportedOperationException.
 */
package com.zallador.apigateway.is.rest.resource.handler.migrationv2;

import com.zallador.apigateway.is.migration.manager.MigrationManager;
import com.zallador.apigateway.is.rest.resource.handler.IResourceHandler;
import com.wm.data.IData;

public abstract class AbstractMigrationResourceHandler implements IResourceHandler {

	public static final String SOURCE = "source";
	public static final String TARGET = "target";
	public static final String STATUS = "status";

	protected MigrationManager migrationManager;

	/**
	 * Call this before any subclass handler runs, because their request methods dereference
	 * migrationManager without a null check.
	 */
	public void setMigrationManager(MigrationManager migrationManager) {
		this.migrationManager = migrationManager;
	}

	@Override
	public void handlePostRequest(IData pipeline) throws Exception {
		// intentionally no-op
	}

	@Override
	public void handlePutRequest(IData pipeline) throws Exception {
		throw new UnsupportedOperationException();

	}

	@Override
	public void handleGetRequest(IData pipeline) throws Exception {
		// intentionally no-op
	}

	@Override
	public int handleDeleteRequest(IData pipeline) throws Exception {
		// intentionally no-op
		return 0;
	}

	@Override
	public void handlePatchRequest(IData pipeline) throws Exception {
		throw new UnsupportedOperationException();
	}

}
