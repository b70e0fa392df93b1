/*
 * Runs a data-store backup (snapshot) as one migration step. It builds a BACKUP MigrationConfig
 * from the workflow context's input and hands it to an executor bean looked up by name. A blank or
 * missing repository name fails the task before any executor is created, while a missing snapshot
 * name is passed on as an empty string. The indices type comes from setIndicesType, which the task
 * factory calls per workflow before execute. An unsuccessful status or any exception from the
 * backup sets FAILURE, and finalizeTask runs on both the early-return path and the normal path.
 */
package com.zallador.apigateway.is.migration.task;

import com.zallador.apigateway.is.migration.model.MigrationState;
import com.zallador.apigateway.is.migration.model.MigrationWorkFlowContext;
import com.zallador.apigateway.migration.IMigrationExecutor;
import com.zallador.apigateway.migration.IndicesType;
import com.zallador.apigateway.migration.MigrationAction;
import com.zallador.apigateway.migration.MigrationActionStatus;
import com.zallador.apigateway.migration.MigrationConfig;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;

import java.util.HashMap;
import java.util.Map;

public class GenerateSnapshotTask extends AbstractMigrationTask {
	public static final String IS_CLOUD = "isCloud";
	public static final String TRUE = "true";
	public static final String CLOUD_MIGRATION_HANDLER = "cloudMigrationHandler";
	public static final String MIG_EXECUTOR_BEAN = "migrationExecutor";
	public static final String SNAPSHOT_NAME = "snapshotName";
	private static final PGLoggingResources LOG_RES = new PGLoggingResources(GenerateSnapshotTask.class,
			ILoggerProvider.LoggingFacility.GATEWAY_COMMONS);
	public static final String REPO_NAME = "repoName";
	/**
	 * Stays null until setIndicesType is called, and is copied into each config unchanged.
	 */
	private IndicesType indicesType;

	@Override
	public void execute(MigrationWorkFlowContext migrationContext) {
		super.execute(migrationContext);
		MigrationConfig migrationConfig = new MigrationConfig();
		migrationConfig.setOriginREST(true);
		migrationConfig.setIndicesType(indicesType);
		migrationConfig.setAction(MigrationAction.BACKUP);
		Map<String, String> props = new HashMap<>();
		String repo = migrationContext.getInputConfig().get(REPO_NAME);
		// Whitespace-only counts as missing: "  " trims to "" and fails the same way as null.
		if (repo == null || "".equals(repo.trim())) {
			getLog().addLog("Repository name is not available", LOG_RES);
			getLog().setState(MigrationState.FAILURE);
			finalizeTask();
			return;
		}
		String snapshotName = migrationContext.getInputConfig().get(SNAPSHOT_NAME);
		if (snapshotName == null) {
			snapshotName = "";
		}
		props.put(REPO_NAME, repo);
		props.put(SNAPSHOT_NAME, snapshotName);
		migrationConfig.setProperties(props);
		try {
			MigrationActionStatus status = createExecutor(migrationConfig).executeDataStoreBackup();
			// The action is forced to BACKUP whatever the executor reported.
			status.setAction(MigrationAction.BACKUP);
			// A null success flag is treated as failure, because Boolean.TRUE.equals(null) is
			// false.
			if (Boolean.TRUE.equals(status.getSuccess())) {
				getLog().addLog("Generate snapshot of data completed", LOG_RES);
			} else {
				getLog().addLog(status.getFailureReason(), LOG_RES);
				getLog().setState(MigrationState.FAILURE);
			}
		} catch (Exception e) {
			getLog().addLog("Generate snapshot failed with exception: " + e.getMessage(), LOG_RES);
			getLog().setState(MigrationState.FAILURE);
		}
		finalizeTask();
	}

	private IMigrationExecutor createExecutor(MigrationConfig migrationConfig) throws Exception {
		// A fresh lookup on every call, and initializeContext must run before the executor is
		// used.
		IMigrationExecutor executor = (IMigrationExecutor) BeanConfigUtil.getInstance().getBean(MIG_EXECUTOR_BEAN);
		executor.initializeContext(migrationConfig);
		return executor;
	}

	public void setIndicesType(IndicesType indicesType) {
		this.indicesType = indicesType;
	}

}
