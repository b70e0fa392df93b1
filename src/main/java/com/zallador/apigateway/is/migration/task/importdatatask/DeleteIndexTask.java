/*
 * Deletes the Elasticsearch index named by the migratedIndex input setting and logs the result;
 * any failure, including a missing client, is logged and sets the task log state to PARTIAL before
 * finalizeTask runs.
 */
package com.zallador.apigateway.is.migration.task.importdatatask;

import com.zallador.apigateway.core.datastore.ElasticsearchClientImpl;
import com.zallador.apigateway.is.migration.model.MigrationState;
import com.zallador.apigateway.is.migration.model.MigrationWorkFlowContext;
import com.zallador.apigateway.is.migration.task.AbstractMigrationTask;
import com.zallador.is.apigateway.APIGException;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;

/**
 * DeleteIndexTask deletes the old index as a cleanup for the new migrated index.
 */
public class DeleteIndexTask extends AbstractMigrationTask {

    public static final String MIGRATED_INDEX = "migratedIndex";
    private static final PGLoggingResources LOG_RES = new PGLoggingResources(
            DeleteIndexTask.class, ILoggerProvider.LoggingFacility.GATEWAY_COMMONS);

    /**
     * Executes the task. Deletes the old index.
     */
    @Override
    public void execute(MigrationWorkFlowContext migrationContext) {
        super.execute(migrationContext);
        ElasticsearchClientImpl client = null;
        try {

            client = getESClient();

            if (client == null) {
                throw new APIGException("Unable to get hold of ES Client");
            }

            String index = migrationContext.getInputConfig().get(MIGRATED_INDEX);
            // migratedIndex is the same key that DeleteHugeDocTask and DetermineBatchSizeTask
            // read, so in a shared context this removes the index they work on.
            client.deleteIndex(index);
            getLog().addLog("Index: " + index + " deleted.", LOG_RES);
        } catch (Exception e) {
            getLog().addLog(e.getMessage(), LOG_RES);
            // The exception is not rethrown, so finalizeTask below is still called.
            getLog().setState(MigrationState.PARTIAL);
        }
        finalizeTask();
    }

}
