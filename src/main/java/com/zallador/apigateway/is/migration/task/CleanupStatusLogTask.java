/*
 * Removes migration status-log documents from the tenant's internal-settings index. After a
 * ROLLBACK_SOURCE workflow it removes the core and events-and-logs records; in any other workflow
 * it removes the rollback record. The task then finalizes.
 */
package com.zallador.apigateway.is.migration.task;

import com.zallador.apigateway.core.datastore.ElasticsearchClientImpl;
import com.zallador.apigateway.core.init.TenantInfoProvider;
import com.zallador.apigateway.is.migration.model.MigrationWorkFlowContext;
import com.zallador.apigateway.is.migration.model.MigrationWorkFlowType;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;

import java.util.ArrayList;
import java.util.List;

public class CleanupStatusLogTask extends AbstractMigrationTask{

	public static final String IS_CLOUD = "isCloud";
	public static final String TRUE = "true";
	public static final String CLOUD_MIGRATION_HANDLER = "cloudMigrationHandler";
	public static final String MIG_EXECUTOR_BEAN = "migrationExecutor";
	public static final String SNAPSHOT_NAME = "snapshotName";
	public static final String REPO_NAME = "repoName";
	private static final PGLoggingResources LOG_RES = new PGLoggingResources(CleanupStatusLogTask.class, ILoggerProvider.LoggingFacility.GATEWAY_COMMONS);
	
	public void execute(MigrationWorkFlowContext migrationContext){
		super.execute(migrationContext);
		try{
			ElasticsearchClientImpl client = getESClient();
			final TenantInfoProvider tenantBean = (TenantInfoProvider) BeanConfigUtil.getInstance().getBean(
		            "tenantInfoProvider");
			// Built separately from getIndexName but gives the same name, e.g. tenant "t1" gives
			// "gateway_t1_internalsettings".
			String indexName = String.format("gateway_%s_internalsettings", tenantBean.getTenantId());
			List<String> docIds = getDocIds(migrationContext);
			// Each ID is logged before its delete, and delete errors are swallowed in
			// deleteLogDoc, so one failing document does not stop the rest.
			for(String id : docIds){
				getLog().addLog("Deleting status log: " + id, LOG_RES);
				deleteLogDoc(client, indexName, id);
			}
		}catch(Exception e){
			// Errors are only logged and the task state is left as it was, so a task still
			// INPROGRESS finalizes as SUCCESS and the chain continues.
			getLog().addLog("Cleaning up status log failed with: " + e.getMessage(), LOG_RES);
		}
		this.finalizeTask();
	}
	
	/**
	 * Every exception is ignored, so a document that cannot be deleted leaves no entry in the task
	 * log.
	 */
	private void deleteLogDoc(ElasticsearchClientImpl client, String index, String id){
		try {
			client.deleteDocument(index, "", id, true);
		} catch (Exception e) {
		}
	}
	
	/**
	 * Checks this context's own workflow, not the parent's as getDocId does.
	 */
	private List<String> getDocIds(MigrationWorkFlowContext migrationContext){
		List<String> docs = new ArrayList<String>();
		if(migrationContext.getWorkFlow() == MigrationWorkFlowType.ROLLBACK_SOURCE){
			docs.add(AbstractMigrationTask.MIGRATE_CORE);
			docs.add(AbstractMigrationTask.MIGRATE_EVENTS_LOGS);
		}else {
			docs.add(AbstractMigrationTask.MIGRATE_ROLLBACK);
		}
		return docs;
	}
}
