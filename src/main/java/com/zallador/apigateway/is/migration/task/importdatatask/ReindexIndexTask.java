/*
 * Copies the documents of a migrated Elasticsearch index into a target index whose name is rebuilt
 * with the current tenant id, then checks the copy. execute reads the source index, the batch size
 * and a no-documents flag from the workflow input config. It derives the target name and stores it
 * back as targetIndex, submits a reindex request, waits for completion and yellow health, and
 * compares document counts. A target name containing analytics, audit, log, solutions or dashboard
 * also sets attachAlias to true. Any exception is caught and logged, and it turns the task state
 * to FAILURE.
 */
package com.zallador.apigateway.is.migration.task.importdatatask;

import com.zallador.apigateway.core.datastore.ElasticSearchUtils;
import com.zallador.apigateway.core.datastore.ElasticsearchClientImpl;
import com.zallador.apigateway.core.init.TenantInfoProvider;
import com.zallador.apigateway.is.migration.model.MigrationState;
import com.zallador.apigateway.is.migration.model.MigrationWorkFlowContext;
import com.zallador.apigateway.is.migration.task.AbstractMigrationTask;
import com.zallador.is.apigateway.APIGException;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;

import java.io.IOException;
import java.util.Map;

public class ReindexIndexTask extends AbstractMigrationTask {

    public static final String TARGET_INDEX = "targetIndex";
    public static final String UNDERSCORE = "_";
    public static final String ATTACH_ALIAS = "attachAlias";
    public static final String BATCH_SIZE = "batchSize";
    public static final String MIGRATED_INDEX = "migratedIndex";
    public static final String ANALYTICS = "analytics";
    public static final String AUDIT = "audit";
    public static final String LOG = "log";
    public static final String SOLUTIONS = "solutions";
    public static final String MIGRATED = "migrated";
    public static final String EMPTY = "";
    public static final String HYPHEN = "-";
    public static final String TRUE = "true";
    public static final String NO_DOC_EXISTS = "noDocExists";
    public static final String DASHBOARD = "dashboard";

    private static final PGLoggingResources LOG_RES = new PGLoggingResources(ReindexIndexTask.class,
            ILoggerProvider.LoggingFacility.GATEWAY_COMMONS);

    @Override
    public void execute(MigrationWorkFlowContext migrationContext) {
        super.execute(migrationContext);
        // The flag must be the exact string true. In that case the task finishes with no client
        // call and puts no targetIndex in the config.
        if (TRUE.equals(migrationContext.getInputConfig().get(NO_DOC_EXISTS))) {
            // No documents exists so nothing to reindex
            getLog().addLog("No document exist in index nothing to reindex", LOG_RES);
            finalizeTask();
            return;
        }
        try {
            ElasticsearchClientImpl client = getESClient();
            if (client == null) {
                // Thrown into the catch below, which turns it into a FAILURE state.
                throw new APIGException("Unable to get hold of ES Client");
            }
            String reindexPayload;
            String batchSize = migrationContext.getInputConfig().get(BATCH_SIZE);
            String srcIndex = migrationContext.getInputConfig().get(MIGRATED_INDEX);
            // A missing migrated index makes the name derivation throw on null, and the catch
            // turns that into FAILURE. Otherwise targetIndex is stored before the emptiness check,
            // so it is in the config even when the check fails.
            String targetIndex = getTargetAliasIndexName(srcIndex);
            migrationContext.addInputConfig(TARGET_INDEX, targetIndex);
            // This branch sets the workflow state, not the task log state, and skips the reindex,
            // but the alias check below still runs.
            if (targetIndex.isEmpty() || srcIndex.isEmpty()) {
                getLog().addLog("Dest. Index: " + targetIndex + " Src. Index: " + srcIndex + " missing", LOG_RES);
                migrationContext.setWorkFlowState(MigrationState.FAILURE);
            } else {
                // A positive batch size becomes source.size in the reindex body. Zero, a negative
                // value or a missing value sends the body without it, and a non-numeric value
                // throws into the catch. Example: batchSize 500 gives {"source":{"index":"src",
                // "size":500},"dest":{"index":"dst"}}.
                if (batchSize != null && Integer.parseInt(batchSize) > 0) {
                    String payloadTemplate = "{\"source\":{\"index\":\"%s\", \"size\":%d},\"dest\":{\"index\":\"%s\"}}";
                    reindexPayload = String.format(payloadTemplate, srcIndex, Integer.parseInt(batchSize), targetIndex);
                    getLog().addLog("Index: " + srcIndex + " is reindexed to " + targetIndex + " with batch size: " + batchSize, LOG_RES);
                } else {
                    String payloadTemplate = "{\"source\":{\"index\":\"%s\"},\"dest\":{\"index\":\"%s\"}}";
                    reindexPayload = String.format(payloadTemplate, srcIndex, targetIndex);
                    getLog().addLog("Index: " + srcIndex + " is reindexed to " + targetIndex, LOG_RES);
                }

                // The response goes to checkForCompletion with the target index, and the
                // yellow-status wait follows. Counts are therefore compared only after these calls
                // return.
                Map<String, Object> responseMap = client.reIndex(reindexPayload, true);
                getLog().addLog(String.format("Submitted request for reindexing from %s to %s. Waiting for reindexing to complete",
                        srcIndex, targetIndex), LOG_RES);
                ElasticSearchUtils.checkForCompletion(client, 10000L, targetIndex, responseMap);
                client.waitForYellowStatus(targetIndex);
                validateDocCount(client, srcIndex, targetIndex);
                getLog().addLog("Reindexing completed", LOG_RES);
            }

            // These are substring checks on the derived name. For example,
            // gateway_default_analytics_events_2 contains analytics and gets attachAlias true.
            if (targetIndex.contains(ANALYTICS) || targetIndex.contains(AUDIT) || targetIndex.contains(LOG) || targetIndex.contains(SOLUTIONS) || targetIndex.contains(DASHBOARD)) {
                //if index is of type analytic or audit or log or solutions or dashboard then attach alias to it
                migrationContext.addInputConfig(ATTACH_ALIAS, TRUE);
            }
        } catch (Exception e) {
            getLog().addLog("Reindex task failed with: " + e.getMessage(), LOG_RES);
            getLog().setState(MigrationState.FAILURE);
        }
        finalizeTask();
    }

    private void validateDocCount(ElasticsearchClientImpl client, String srcIndex, String targetIndex) throws IOException {
        // fail the task if the target index holds fewer documents than the source index
        int srcIndexCount = ElasticSearchUtils.count(client, srcIndex, EMPTY);
        int targetIndexCount = ElasticSearchUtils.count(client, targetIndex, EMPTY);
        getLog().addLog(String.format("Source index count: %s Target index count: %s", srcIndexCount, targetIndexCount), LOG_RES);
        // Only a smaller target count fails; an equal or larger one passes. Example: 1200 source
        // and 1180 target documents mark FAILURE, yet "Reindexing completed" is still logged.
        if (targetIndexCount < srcIndexCount) {
            getLog().addLog("Target index doc count is less than source index. Reindexing has failed", LOG_RES);
            getLog().setState(MigrationState.FAILURE);
        }
    }

    /**
     * Needs at least three underscore parts, or four for log and solutions, else the array access
     * throws and the task fails. "migrated" is removed before the name is split, so neither the
     * parts nor the type checks contain it.
     */
    private String getTargetAliasIndexName(String index) {
        // The tenant id replaces the second underscore part of the source name.
        TenantInfoProvider tenantBean = (TenantInfoProvider) BeanConfigUtil.getInstance().getBean("tenantInfoProvider");
        String tenant = tenantBean.getTenantId();
        // dest index is built from the first part of the source index, the tenant and the index type parts
        index = index.replace(MIGRATED, EMPTY); // removing migrated from index name
        String[] parts = index.split(UNDERSCORE);
        // Example with tenant default: gateway_t1_analytics_events_2migrated loses migrated,
        // splits into five parts and becomes gateway_default_analytics_events_2.
        if (parts.length == 5 && (index.contains(ANALYTICS) || index.contains(AUDIT))) {
            // parts length==5, analytic or audit index type
            return parts[0] + UNDERSCORE + tenant + UNDERSCORE + parts[2] + UNDERSCORE + parts[3] + UNDERSCORE + parts[4];
        } else if (index.contains(LOG) || index.contains(SOLUTIONS)) {
            //log or solutions index type
            return parts[0] + UNDERSCORE + tenant + UNDERSCORE + parts[2] + UNDERSCORE + parts[3];
        } else {
            // other index type
            if (parts[2].contains(HYPHEN)) {
                // keep only the index type before the first hyphen
                parts[2] = parts[2].split(HYPHEN)[0];
            }
            return parts[0] + UNDERSCORE + tenant + UNDERSCORE + parts[2];
        }
    }
}
