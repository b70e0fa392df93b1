/*
 * Removes documents whose stored _size reaches a megabyte limit from the index named by
 * migratedIndex. execute reads the limit through getMaxDocSize from the migration configuration
 * file, deletes the matching documents with a range query, then refreshes the index. A limit of
 * zero or below skips the deletion. Exceptions are logged and set the task log state to PARTIAL,
 * and finalizeTask runs afterwards in every case.
 */
package com.zallador.apigateway.is.migration.task.importdatatask;

import com.zallador.apigateway.core.datastore.ElasticsearchClientImpl;
import com.zallador.apigateway.is.migration.MigrationConfigurations;
import com.zallador.apigateway.is.migration.model.MigrationState;
import com.zallador.apigateway.is.migration.model.MigrationWorkFlowContext;
import com.zallador.apigateway.is.migration.task.AbstractMigrationTask;
import com.zallador.is.apigateway.APIGException;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;

import java.io.FileReader;
import java.io.IOException;

import net.minidev.json.JSONObject;
import net.minidev.json.parser.JSONParser;
import net.minidev.json.parser.ParseException;

import org.elasticsearch.index.query.QueryBuilders;

/**
 * DeleteHugeDocTask deletes oversized documents from the new index.
 */
public class DeleteHugeDocTask extends AbstractMigrationTask {

    public static final String MIGRATED_INDEX = "migratedIndex";
    private static final PGLoggingResources LOG_RES = new PGLoggingResources(
            DeleteHugeDocTask.class, ILoggerProvider.LoggingFacility.GATEWAY_COMMONS);
    public static final String MAX_DOC_SIZE = "max_doc_size";

    /**
     * Executes the task. It determines the max document size set in the configuration file and deletes oversized
     * documents from the new index.
     */
    @Override
    public void execute(MigrationWorkFlowContext migrationContext) {
        super.execute(migrationContext);
        try {
            ElasticsearchClientImpl client = getESClient();

            if (client == null) {
                throw new APIGException("Unable to get hold of ES Client");
            }

            String index = migrationContext.getInputConfig().get(MIGRATED_INDEX);

            Integer maxDocSize = getMaxDocSize();

            if (maxDocSize > 0) {
                // The limit is converted from megabytes to bytes for the _size field: a value of 5
                // gives 5 * 1024 * 1024 = 5242880, and documents of that size or larger match.
                String query = QueryBuilders.rangeQuery("_size").gte(maxDocSize * 1024 * 1024).toString();
                // The range query is wrapped in a {"query": ...} body, and the returned count of
                // deleted documents is only logged.
                long deletedCount = client.deleteDocuments(index, "", String.format("{\"query\" : %s }", query));
                getLog().addLog("Number of delete documents: " + deletedCount, LOG_RES);
                // Refreshing makes the deletions visible to later searches on this index.
                client.refreshIndex(index, "");
                getLog().addLog("Refresh index complete", LOG_RES);
            } else {
                getLog().addLog("Max doc size is not set", LOG_RES);
            }
        } catch (Exception e) {
            getLog().addLog(e.getMessage(), LOG_RES);
            getLog().setState(MigrationState.PARTIAL);
        }
        finalizeTask();
    }

    /**
     * Method to determine the max document size from the configuration file.
     * 
     * @return The maximum document size in megabytes.
     */
    private Integer getMaxDocSize() {
        final JSONParser parser = new JSONParser(4032);
        JSONObject jsonObject;
        try (FileReader fr = new FileReader(MigrationConfigurations.MIGRATION_CONFIG_PATH.toFile())) {
            jsonObject = (JSONObject) parser.parse(fr);
            // The value is expected as a JSON string; a missing key or a non-numeric string makes
            // parseInt throw NumberFormatException, which is not caught here, so it reaches
            // execute's catch and sets PARTIAL instead of returning -1.
            String maxDocSize = (String) jsonObject.get(MAX_DOC_SIZE);
            return Integer.parseInt(maxDocSize);
        } catch (IOException | ParseException e) {
            getLog().addLog("Get max doc size failed with: " + e.getMessage(), LOG_RES);
            return -1; // so this step won't be executed
        }
    }

}
