/*
 * Deletes every ES index the client lists, keeping only names that contain "dashboard" and split
 * on underscores into exactly three or more than four parts. Each kept index is logged, and the
 * task always ends with finalizeTask so the chain goes on unless it failed.
 */
package com.zallador.apigateway.is.migration.task;

import com.zallador.apigateway.core.datastore.ElasticsearchClientImpl;
import com.zallador.apigateway.is.migration.model.MigrationState;
import com.zallador.apigateway.is.migration.model.MigrationWorkFlowContext;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;

import java.util.List;

public class CleanupESTask extends AbstractMigrationTask{	
	
	public static final String IS_CLOUD = "isCloud";
	public static final String TRUE = "true";
	public static final String CLOUD_MIGRATION_HANDLER = "cloudMigrationHandler";
	public static final String MIG_EXECUTOR_BEAN = "migrationExecutor";
	public static final String SNAPSHOT_NAME = "snapshotName";
	public static final String REPO_NAME = "repoName";
	private static final PGLoggingResources LOG_RES = new PGLoggingResources(CleanupESTask.class, ILoggerProvider.LoggingFacility.GATEWAY_COMMONS);

	/**
	 * Runs after the base execute has attached and saved this task's log.
	 */
	public void execute(MigrationWorkFlowContext migrationContext) {
		super.execute(migrationContext);
		try{
			ElasticsearchClientImpl client = getESClient();
			List<String> indices = client.listAllIndices();
			// With a null or empty list the task finalizes right away; the return prevents a
			// second finalizeTask call.
			if(indices == null || indices.isEmpty()){
				getLog().addLog("No indices to delete", LOG_RES);
				this.finalizeTask();
				return;
			}
			for(String index: indices){
				// E.g. "gateway_t1_dashboard" splits into 3 parts and is kept, while a name with
				// exactly 4 parts, or fewer than 3, is deleted even if it contains "dashboard".
				if(index.contains("dashboard") && (index.split("_").length == 3 || index.split("_").length > 4)){
					getLog().addLog("Default dashboard index, do nothing", LOG_RES);
				}else {
					client.deleteIndex(index);
				} 
			}
		}catch(Exception e){
			// An error ends the loop, so later indices stay in place, and the FAILURE state makes
			// finalizeTask stop the chain.
			getLog().addLog("Delete all indices failed with: " + e.getMessage(), LOG_RES);
			getLog().setState(MigrationState.FAILURE);
		}
		this.finalizeTask();
	}
}
