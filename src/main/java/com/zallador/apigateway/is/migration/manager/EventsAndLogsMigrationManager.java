/*
 * Starts the events and logs source or target migration the same way as the core manager. A fresh
 * context gets the repository and snapshot names, with null becoming an empty string, plus the
 * workflow type. A start is refused with false while the shared migrateEventsLogs status document
 * is INPROGRESS. Otherwise the status document is written, the workflow runs in the background and
 * true is returned, and any exception is wrapped in APIGException.
 */
package com.zallador.apigateway.is.migration.manager;

import com.zallador.apigateway.is.migration.model.MigrateRequest;
import com.zallador.apigateway.is.migration.model.MigrationWorkFlowContext;
import com.zallador.apigateway.is.migration.model.MigrationWorkFlowType;
import com.zallador.is.apigateway.APIGException;

public class EventsAndLogsMigrationManager extends AbstractMigrationManager {

	/**
	 * Keys for the request values in the context's input config; EMPTY replaces null names.
	 */
	public static final String REPO_NAME = "repoName";
	public static final String SNAPSHOT_NAME = "snapshotName";
	public static final String EMPTY = "";

	/**
	 * The workflow type must be set first, because the in-progress check derives the doc id from
	 * it. The manager's context is replaced even when false is returned.
	 */
	@Override
	public boolean migrateSource(MigrateRequest request) throws APIGException {
		try {
			MigrationWorkFlowContext migrationContext = getNewMigrationWorkFlowContext();
			migrationContext.addInputConfig(REPO_NAME,	request.getRepoName() == null ? EMPTY : request.getRepoName());
			migrationContext.addInputConfig(SNAPSHOT_NAME, request.getSnapshotName() == null ? EMPTY : request.getSnapshotName());
			migrationContext.setWorkFlow(MigrationWorkFlowType.EVENTS_AND_LOGS_SOURCE);
			if(isWorkFlowInProgress()) {
				return false;
			}
			initMigrationLogInES();
			processWorkFlow(migrationContext);
			return true;
		}catch(Exception e) {
			throw new APIGException(e);
		}
	}
	
	/**
	 * Shares the migrateEventsLogs document with migrateSource, so a running source blocks a
	 * target start and the reverse.
	 */
	@Override
	public boolean migrateTarget(MigrateRequest request) throws APIGException {
		try {
			MigrationWorkFlowContext migrationContext = getNewMigrationWorkFlowContext();
			migrationContext.addInputConfig(REPO_NAME ,	request.getRepoName() == null ? EMPTY : request.getRepoName());
			migrationContext.addInputConfig(SNAPSHOT_NAME,	request.getSnapshotName() == null ? EMPTY : request.getSnapshotName());
			migrationContext.setWorkFlow(MigrationWorkFlowType.EVENTS_AND_LOGS_TARGET);
			if(isWorkFlowInProgress()) {
				return false;
			}
			initMigrationLogInES();
			processWorkFlow(migrationContext);
			return true;
		}catch(Exception e) {
			throw new APIGException(e);
		}
	}

}
