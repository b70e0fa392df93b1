/*
 * Restores one index from a snapshot repository under a name built from the current tenant, waits
 * for the restore to finish, and records the restored name in the workflow context. execute checks
 * the inputs and skips default dashboard indices. It then builds the request with
 * getRestoreRequest, which may also write targetIndex and attachAlias into the context, and sends
 * it. For an accepted request, monitorRestore polls shard recovery through getIndexShardStatus
 * until the shards report done. Each exit, whether early, normal or through an exception, calls
 * finalizeTask.
 */
package com.zallador.apigateway.is.migration.task.importdatatask;

import com.fasterxml.jackson.databind.JsonNode;
import com.zallador.apigateway.core.datastore.ElasticsearchClientImpl;
import com.zallador.apigateway.core.datastore.RestoreStatusInfo;
import com.zallador.apigateway.core.init.TenantInfoProvider;
import com.zallador.apigateway.is.migration.model.MigrationState;
import com.zallador.apigateway.is.migration.model.MigrationWorkFlowContext;
import com.zallador.apigateway.is.migration.task.AbstractMigrationTask;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;

import java.util.Collections;

public class RestoreIndexTask extends AbstractMigrationTask {

    public static final String INDEX = "index";
    public static final String REPO_NAME = "repoName";
    public static final String SNAPSHOT_NAME = "snapshotName";
    public static final String INDEX_TYPE = "indexType";
    public static final String MIGRATED_INDEX = "migratedIndex";
    public static final String DASHBOARD = "dashboard";
    public static final String SUCCESS = "SUCCESS";
    public static final String EMPTY = "";
    public static final String RENAME_PATTERN = "gateway_([^_]+)_(.+)";
    public static final String TARGET_INDEX = "targetIndex";
    public static final String ATTACH_ALIAS = "attachAlias";
    public static final String TRUE = "true";
    public static final String SIMPLE_RESTORE = "simpleRestore";
    private static final PGLoggingResources LOG_RES = new PGLoggingResources(RestoreIndexTask.class, ILoggerProvider.LoggingFacility.GATEWAY_COMMONS);
    public static final String ACCEPTED = "ACCEPTED";
    public static final String DONE = "done";
    public static final String FAILURE = "failure";
    public static final String GATEWAY = "gateway_";

    @Override
    public void execute(MigrationWorkFlowContext migrationContext) {
        super.execute(migrationContext);
        try {
            ElasticsearchClientImpl client = getESClient();
            TenantInfoProvider tenantBean = (TenantInfoProvider) BeanConfigUtil.getInstance().getBean(
                    "tenantInfoProvider");
            String tenant = tenantBean.getTenantId();
            String index = migrationContext.getInputConfig().get(INDEX);
            String repo = migrationContext.getInputConfig().get(REPO_NAME);
            String snapshot = migrationContext.getInputConfig().get(SNAPSHOT_NAME);
            String simpleRestore = migrationContext.getInputConfig().get(SIMPLE_RESTORE);

            // A null tenant, repo or snapshot throws NullPointerException from trim; the generic
            // catch below logs it and marks the task as failed.
            if (EMPTY.equals(tenant.trim()) || EMPTY.equals(repo.trim()) || EMPTY.equals(snapshot.trim())) {
                getLog().addLog("Tenant name: "+ tenant +" Repo name: "+ repo +" snapshot: "+snapshot +" is invalid", LOG_RES);
                getLog().setState(MigrationState.FAILURE);
                finalizeTask();
                return;
            }

            // Index names are split on "_". For example, "gateway_t1_dashboard" gives 3 parts and
            // is skipped, while "gateway_t1_dashboard_x" gives 4 and is restored. Any dashboard
            // name with 5 or more parts is also skipped.
            if (index.contains(DASHBOARD) && (index.split("_").length == 3 || index.split("_").length > 4)) {
                getLog().addLog("Default dashboard index, do nothing", LOG_RES);
                finalizeTask();
                return;
            }

            // Besides building the request, this call also stores targetIndex and attachAlias in
            // the context for dashboard or simple restores.
            ElasticsearchClientImpl.RestoreRequest restoreRequest = getRestoreRequest(migrationContext, index, tenant, simpleRestore);
            ElasticsearchClientImpl.RestoreResponse restoreResponse = client.restoreSnapShot(repo, snapshot, restoreRequest, false);
            // The restored name follows the rename in the request: a dashboard or simple restore
            // takes this tenant's name, otherwise "migrated" is appended to it, e.g.
            // "gateway_src_apis" becomes "gateway_t1migrated_apis".
            String localRestoredIndex = index.replaceAll(RENAME_PATTERN, GATEWAY + tenant
                    + (index.contains(DASHBOARD) || TRUE.equals(simpleRestore) ? "_$2" : "migrated_$2"));
            // Only an ACCEPTED status counts as a started restore. Any other status is logged as a
            // failure without polling.
            if (ACCEPTED.equals(restoreResponse.getStatus())) {
                getLog().addLog("The restore request is accepted, waiting for it to complete", LOG_RES);
                // When monitorRestore returns false it has already set the FAILURE state, so
                // migratedIndex is added to the context only after a successful restore.
                if (monitorRestore(client, repo, snapshot, localRestoredIndex)) {
                    migrationContext.addInputConfig(MIGRATED_INDEX, localRestoredIndex);
                    getLog().addLog("Restore Job is successful for index: " + index, LOG_RES);
                }
            } else {
                getLog().addLog("Restore Job has failed for index: " + index, LOG_RES);
                getLog().setState(MigrationState.FAILURE);
            }

        } catch (InterruptedException ie) {
            getLog().addLog(ie.getMessage(), LOG_RES);
            getLog().setState(MigrationState.FAILURE);
            // Restores the thread's interrupt flag, which the caught InterruptedException had
            // cleared, so callers can still see the interruption.
            Thread.currentThread().interrupt();
        } catch (Exception e) {
            getLog().addLog(e.getMessage(), LOG_RES);
            getLog().setState(MigrationState.FAILURE);
        }
        finalizeTask();
    }

    /**
     * The rename pattern captures the segment after "gateway_" and the rest of the name, and the
     * replacement rebuilds the name around the tenant. With tenant "t1", "gateway_src_apis"
     * becomes "gateway_t1_apis" for a dashboard or simple restore, or "gateway_t1migrated_apis"
     * otherwise. This must match the name execute computes, or polling would watch the wrong
     * index.
     */
    private ElasticsearchClientImpl.RestoreRequest getRestoreRequest(MigrationWorkFlowContext migrationContext, String index, String tenant, String simpleRestore) {
        ElasticsearchClientImpl.RestoreRequest restoreRequest = new ElasticsearchClientImpl.RestoreRequest();
        restoreRequest.setIndices(Collections.singletonList(index));
        restoreRequest.setRenamePattern(RENAME_PATTERN);
        if (index.contains(DASHBOARD) || TRUE.equals(simpleRestore)) {
            migrationContext.addInputConfig(TARGET_INDEX, index);
            migrationContext.addInputConfig(ATTACH_ALIAS, TRUE);
            restoreRequest.setRenameReplacement(GATEWAY + tenant + "_$2");
        } else {
            restoreRequest.setRenameReplacement(GATEWAY + tenant + "migrated_$2");
        }
        return restoreRequest;
    }

    /**
     * Sleeps 2 seconds before each poll. The per-index lookup can fail while the renamed index
     * does not exist yet; in that case status keeps its previous value.
     */
    private boolean monitorRestore(ElasticsearchClientImpl client, String repo, String snapshot, String index) throws Exception {
        RestoreStatusInfo esRecoveryStatus = null;
        JsonNode indexRecovery = null;
        String status = null;
        String localRestoredIndex = index;
        do {
            Thread.sleep(2000);
            indexRecovery = null;
            try {
                indexRecovery = client.getRestoreStatus(localRestoredIndex);
            } catch (Exception ignored) {
                // the restored index may not exist yet; keep polling
            }
            // The snapshot-level status is fetched on every pass, but only the value from the last
            // pass is inspected after the loop.
            esRecoveryStatus = client.getRestoreStatus(repo, snapshot);
            if (indexRecovery != null) {
                status = getIndexShardStatus(indexRecovery);
            }
        } while (!DONE.equals(status));


        getLog().addLog("Index restoration complete", LOG_RES);
        // Shards can report done even when the snapshot restore itself failed, so the snapshot
        // message is checked for "failed" as well.
        if (esRecoveryStatus.getMessage().contains("failed")) {
            getLog().addLog("Restore Job has failed for index: " + localRestoredIndex, LOG_RES);
            getLog().setState(MigrationState.FAILURE);
            return false;
        }

        return true;
    }

    /**
     * Returns "done" only if at least one shard of type snapshot exists and every such shard is at
     * stage done; otherwise it returns null. For example, shards [snapshot:done, snapshot:index]
     * give done at the first shard, then null and a break at the second. A list with no snapshot
     * shards also yields null, so polling continues.
     */
    private String getIndexShardStatus(JsonNode indexRecovery) {
        String status = null;

        for (JsonNode shard : indexRecovery) {
            if (!"snapshot".equals(shard.get("type").asText())) {
                continue;
            }
            status = shard.get("stage").asText();
            if (!DONE.equals(shard.get("stage").asText())) {
                status = null;
                break;
            }
        }
        return status;
    }
}
