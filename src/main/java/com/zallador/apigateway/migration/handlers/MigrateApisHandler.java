/*
 * Rewrites every stored API document in the destination gateway index to its new model. It loads
 * all documents of type apis, calls convertToNewModel on each, and writes each one back under its
 * id with refresh as true. Failures are recorded on the StatusTracker and not thrown out of
 * execute.
 */
package com.zallador.apigateway.migration.handlers;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.zallador.apigateway.core.api.apis.BaseGatewayAPI;
import com.zallador.apigateway.core.datastore.ElasticsearchClient;
import com.zallador.apigateway.migration.core.MigrationContext;
import com.zallador.apigateway.migration.reports.StatusTracker;
import com.zallador.apigateway.persistence.query.GatewayQuery;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class MigrateApisHandler extends Handler {

    static Logger logger = LogManager.getLogger(MigrateApisHandler.class);

    /**
     * Used both as the search type and as the document type for the updates.
     */
    static String type = "apis";

    @Override
    public boolean isHandlerEnabled() {
        return handlerEnabled;
    }

    @Override
    public void setHandlerEnabled(boolean handlerEnabled) {
        this.handlerEnabled = handlerEnabled;
    }

    /**
     * Stored and reported only; execute does not check it.
     */
    private boolean handlerEnabled;

    @Override
    public void execute(StatusTracker status, MigrationContext context) throws Exception {
        status.addConsoleLog("Migrate APIs");
        try {
            GatewayQuery.RootQuery.RootQueryBuilder<BaseGatewayAPI> rootQueryBuilder = new GatewayQuery.RootQuery.RootQueryBuilder<>();
            GatewayQuery.RootQuery<BaseGatewayAPI> rootQuery = rootQueryBuilder.withQuery(new GatewayQuery.MatchAllQuery()).build();
            List<BaseGatewayAPI> apis = MigrationHandlersUtil.searchESDocuments(context, type, rootQuery, BaseGatewayAPI.class);
            logger.info("Total number of apis are: " + apis.size());
            status.addConsoleLog("Number of APIs " + apis.size());
            ElasticsearchClient esClient = context.getEsClient();
            String gatewayESIndex = "gateway_" + context.getDestESIndex();
            for (BaseGatewayAPI api : apis) {
                // Conversion happens before the write; a null entry in the list throws here and
                // reaches the outer catch.
                api.convertToNewModel();
                try {
                    // Written back under getId, while the ACL handler keys its work on
                    // getEntityId.
                    esClient.updateDocument(gatewayESIndex, type, api.getId(), new ObjectMapper().writeValueAsString(api), true);
                } catch (Exception e) {
                    logger.error(e.getMessage());
                    status.setSuccess(false);
                    status.setCauseOfFailure("Exception occurred while updating the updated API back to ES. " + "ApiId: " + api.getId());
                    // Rethrown so the loop stops at the first failed API; the outer catch then
                    // puts its text and the exception message in front of this cause.
                    throw e;
                }
            }
        } catch (Exception e) {
            status.setSuccess(false);
            status.setCauseOfFailure("Exception occurred while migrating apis " + e.getMessage() + status.getCauseOfFailure());
            // execute returns normally after a failure, so callers learn of it only through the
            // status.
            return;
        }
        status.setSuccess(true);
    }

    @Override
    public List<String> getDependentFiles() {
        // Returns null, whereas MigrateACLHandler returns an empty list.
        return null;
    }

    @Override
    public void setDependentFiles(List<String> dependentFiles) {

    }
}
