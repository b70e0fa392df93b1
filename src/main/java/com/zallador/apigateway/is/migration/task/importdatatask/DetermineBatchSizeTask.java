package com.zallador.apigateway.is.migration.task.importdatatask;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.zallador.apigateway.core.datastore.ElasticsearchClientImpl;
import com.zallador.apigateway.is.migration.model.MigrationState;
import com.zallador.apigateway.is.migration.model.MigrationWorkFlowContext;
import com.zallador.apigateway.is.migration.task.AbstractMigrationTask;
import com.zallador.apigateway.persistence.query.GatewayQuery;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;

import org.elasticsearch.index.query.QueryBuilders;

/**
 * DetermineBatchSizeTask determines the batch size for the elasticsearch query by sampling the largest documents
 * of the index.
 * 
 * The batchSize is determined based on the config: "maxDocSize".
 */
public class DetermineBatchSizeTask extends AbstractMigrationTask {

    public static final String MIGRATED_INDEX = "migratedIndex";
    private static final PGLoggingResources LOG_RES = new PGLoggingResources(
            DetermineBatchSizeTask.class, ILoggerProvider.LoggingFacility.GATEWAY_COMMONS);
    public static final String BATCH_SIZE = "batchSize";
    public static final String NO_DOC_EXISTS = "noDocExists";
    public static final String MAX_DOC_SIZE = "maxDocSize";
    public static final String TRUE = "true";

    /**
     * Executes the task. Determines the batch size for the elasticsearch query and stores the result in
     * the configuration map.
     * 
     * @param migrationContext This holds the configurations for MigrationWorkFlow and the workflow state.
     */
    @Override
    public void execute(MigrationWorkFlowContext migrationContext) {
        super.execute(migrationContext);
        try {
            ElasticsearchClientImpl client = getESClient();
            String index = migrationContext.getInputConfig().get(MIGRATED_INDEX);
            // maxDocSize is a string in megabytes. If it is missing or not numeric, parsing
            // throws, BATCH_SIZE is never set and the task ends PARTIAL.
            int maxDocSize = Integer.parseInt(migrationContext.getInputConfig().get(MAX_DOC_SIZE));
            String query = QueryBuilders.rangeQuery("_size").gt(0).toString();
            // A one-element array serves as a mutable holder so computeBatchSizing() can keep
            // adding to the running total across windows.
            Long[] totalSize = new Long[] {0L};

            // testing query with progressive window
            int testingBatchSize = 10;
            // 1000 / 10 gives 100 windows, so at most the 1000 largest documents are sampled.
            final int loopMaxCount = 1000 / testingBatchSize;
            for (int batch = 0; batch < loopMaxCount; batch++) {
                boolean exit = false;
                // Each window is the next 10 hits sorted by _size descending, starting at offset
                // batch * 10.
                ArrayNode sizeNodes = client.getDocumentsSize(index, "", query, testingBatchSize * batch,
                        testingBatchSize, "_size", "desc");
                if (!sizeNodes.isEmpty()) {
                    if (computeBatchSizing(sizeNodes, totalSize, migrationContext, index, batch, maxDocSize,
                            testingBatchSize)) {
                        exit = true;
                    }
                } else if (totalSize[0] == 0) {
                    // no doc found is weird, but not impacting progress
                    GatewayQuery.BaseQuery<Integer> matchAllQuery = new GatewayQuery.MatchAllQuery.MatchAllQueryBuilder()
                            .build();
                    int docCount = client.count(index, "",
                            new GatewayQuery.RootQuery.RootQueryBuilder().withQuery(matchAllQuery).build());
                    if (docCount == 0) {
                        getLog().addLog("No document found in the index : " + index, LOG_RES);
                        migrationContext.addInputConfig(NO_DOC_EXISTS, TRUE);
                    }

                    // (-1 means going with the default batch size)
                    migrationContext.addInputConfig(BATCH_SIZE, "-1");
                    exit = true;
                }

                // BATCH_SIZE is set to "-1" on the last window, or when a short page arrives after
                // some sizes were summed. It is skipped when computeBatchSizing() or the empty
                // index branch already stored a value in this window.
                if (!exit && ((batch == loopMaxCount - 1) ||
                        (totalSize[0] > 0 && sizeNodes.size() < testingBatchSize))) {
                    // reached max sampling
                    // (-1 means going with the default batch size)
                    getLog().addLog("Batch sizing will be default setting for index: " + index, LOG_RES);
                    migrationContext.addInputConfig(BATCH_SIZE, "-1");
                    exit = true;
                }

                getLog().addLog("Testing batch: " + (batch + 1) + ", selected docs: " + sizeNodes.size() + ", totalSize: "
                            + totalSize[0] + ", Exit: " + exit, LOG_RES);
                if (exit) {
                    break;
                }
            }
        } catch (Exception e) {
            getLog().addLog(e.getMessage(), LOG_RES);
            getLog().setState(MigrationState.PARTIAL);
        }
        finalizeTask();
    }

    private boolean computeBatchSizing(ArrayNode sizeNodes, Long[] totalSize,
            MigrationWorkFlowContext migrationContext, String index, int batch, int maxDocSize,
            int testingBatchSize) {
        boolean exit;
        for (int i = 0; i < sizeNodes.size(); i++) {
            JsonNode hit = sizeNodes.get(i);
            // This takes the first value of the hit's fields._size array, which the query asked
            // for.
            long size = hit.at("/fields/_size").get(0).asLong();
            totalSize[0] += size;

            // The threshold is maxDocSize in bytes, computed in int. For maxDocSize 10 it is
            // 10485760.
            if (totalSize[0] > maxDocSize * 1024 * 1024) {
                // The count includes the document that crossed the limit. Crossing at i = 3 in
                // window batch = 1 gives 1 * 10 + 3 + 1 = 14.
                int batchSize = (batch * testingBatchSize) + i + 1;
                getLog().addLog("Batch sizing determined to be: " + batchSize + " for index: " + index, LOG_RES);
                migrationContext.addInputConfig(BATCH_SIZE, "" + batchSize);
                exit = true;
                return exit;
            }
        }
        return false;
    }
}
