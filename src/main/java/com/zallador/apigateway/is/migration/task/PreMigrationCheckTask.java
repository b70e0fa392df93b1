/*
 * Runs the pre-migration checks in turn, each writing into this task's log: the Elasticsearch
 * check, a sanity check only for core workflows, and a system health check. Each result is stored
 * before the results are combined, so a failed check does not stop the later ones from running. An
 * exception from any check skips the rest and sets FAILURE. The finally block always logs the end
 * of the check and finalizes the task.
 */
package com.zallador.apigateway.is.migration.task;

import com.zallador.apigateway.is.migration.MigrationUtility;
import com.zallador.apigateway.is.migration.model.MigrationState;
import com.zallador.apigateway.is.migration.model.MigrationWorkFlowContext;
import com.zallador.apigateway.is.migration.task.premigrationchecktasks.ElasticsearchTask;
import com.zallador.apigateway.is.migration.task.premigrationchecktasks.SanityCheckTask;
import com.zallador.apigateway.is.migration.task.premigrationchecktasks.SystemHealthCheckTask;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;

public class PreMigrationCheckTask extends AbstractMigrationTask {
	private static final PGLoggingResources LOG_RES = new PGLoggingResources(PreMigrationCheckTask.class,
			ILoggerProvider.LoggingFacility.GATEWAY_COMMONS);
	public static final String REPO_NAME = "repo-name";
	
	@Override
	public void execute(MigrationWorkFlowContext migrationWorkFlowContext) {
		super.execute(migrationWorkFlowContext);
		try {
			ElasticsearchTask elasticsearchTask = new ElasticsearchTask();
			boolean esTaskStatus = elasticsearchTask.check(migrationWorkFlowContext, getLog());
			// Defaults to passing, so a non-core workflow is judged on the other two checks only.
			boolean sanityCheckTaskStatus = true;
			if (MigrationUtility.isCore(migrationWorkFlowContext.getWorkFlow())) {
				SanityCheckTask sanityCheckTask = new SanityCheckTask();
				sanityCheckTaskStatus = sanityCheckTask.check(migrationWorkFlowContext, getLog());
			}
			SystemHealthCheckTask systemHealthCheckTask = new SystemHealthCheckTask();
			boolean systemHealthCheckTaskStatus = systemHealthCheckTask.check(migrationWorkFlowContext, getLog());
			// For example, ES true, sanity skipped (true) and health false gives FAILURE.
			if (esTaskStatus && sanityCheckTaskStatus && systemHealthCheckTaskStatus) {
				getLog().setState(MigrationState.SUCCESS);
			} else {
				getLog().setState(MigrationState.FAILURE);
			}
		} catch (Exception ex) {
			getLog().addLog("Exception occurred during pre migration check. Exception:  " + ex.getMessage(), LOG_RES);
			getLog().setState(MigrationState.FAILURE);
		} finally {
			getLog().addLog("Pre migration check ended", LOG_RES);
			finalizeTask();
		}
	}

}
