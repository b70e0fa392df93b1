/*
 * Contract for starting source and target migrations or rollbacks and for reading a stored
 * workflow status by document id.
 */
package com.zallador.apigateway.is.migration.manager;

import com.zallador.apigateway.is.migration.model.MigrateRequest;
import com.zallador.apigateway.is.migration.model.MigrationWorkFlowContext;
import com.zallador.is.apigateway.APIGException;

import java.io.IOException;

public interface MigrationManager {

	/**
	 * docId is the status document id, such as migrateCore or migrateEventsLogs.
	 */
	public MigrationWorkFlowContext getStatus(String docId) throws IOException;
	public boolean migrateSource(MigrateRequest payload) throws APIGException;
	public boolean migrateTarget(MigrateRequest payload) throws APIGException;
	public boolean rollbackSource() throws APIGException;
	public boolean rollbackTarget() throws APIGException;
}
