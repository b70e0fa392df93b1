/*
 * Attaches a migrated Elasticsearch index to an alias derived from its own name. execute first
 * checks the input settings: it stops early when noDocExists is "true", when attachAlias is not
 * "true", or when no targetIndex is given. Otherwise getAliasName strips the trailing name parts
 * and the index is added to that alias. Any exception marks the workflow context PARTIAL, and
 * finalizeTask runs on every path out of execute.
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
 * AttachToAliasTask attaches index to aliases for indices. It determines if the index needs to be attached to alias,
 * and which alias the index belongs to. If everything is confirmed, it will attach the index to the target alias. 
 */
public class AttachToAliasTask extends AbstractMigrationTask {

    public static final String TARGET_INDEX = "targetIndex";
    public static final String ATTACH_ALIAS = "attachAlias";
    public static final String TRUE = "true";
    public static final String ANALYTICS = "analytics";
    public static final String AUDIT = "audit";
    public static final String SOLUTIONS = "solutions";
    public static final String LOG = "log";
    public static final String DASHBOARD = "dashboard";
    public static final String NO_DOC_EXISTS = "noDocExists";
    public static final String UNDERSCORE = "_";
    public static final String MIGRATED = "migrated";
    public static final String EMPTY = "";
    private static final PGLoggingResources LOG_RES = new PGLoggingResources(
            AttachToAliasTask.class, ILoggerProvider.LoggingFacility.GATEWAY_COMMONS);

    @Override
    public void execute(MigrationWorkFlowContext migrationContext) {
        super.execute(migrationContext);

        // DetermineBatchSizeTask stores noDocExists as "true" when the index count is zero, so an
        // empty index skips the alias work.
        if (TRUE.equals(migrationContext.getInputConfig().get(NO_DOC_EXISTS))) {
            getLog().addLog("No document exist in index, doesn't required to be attached to alias", LOG_RES);
            finalizeTask();
            return;
        }

        try {
            ElasticsearchClientImpl client = getESClient();
            if (client == null) {
                getLog().addLog("Unable to get hold of ES Client", LOG_RES);
                throw new APIGException("Unable to get hold of ES Client");
            }
            String destIndex = migrationContext.getInputConfig().get(TARGET_INDEX);
            String attachAlias = migrationContext.getInputConfig().get(ATTACH_ALIAS);
            // The flag must be exactly the string "true"; a missing flag or a missing target index
            // ends the task without an error state.
            if (!TRUE.equals(attachAlias) || destIndex == null) {
                getLog().addLog("Cannot attach to alias for this index", LOG_RES);
                finalizeTask();
                return;
            }

            String alias = getAliasName(destIndex);
            if (alias != null) {
                client.createIndexAlias(destIndex, alias, false);
                getLog().addLog("Index: " + destIndex + " attached to alias: " + alias, LOG_RES);
            } else {
                getLog().addLog("Index: " + destIndex + " not attached to alias: " + alias, LOG_RES);
            }
        } catch (Exception e) {
            // Failures set the state on the workflow context, not on the task log as in the delete
            // tasks, and the task still finalizes below.
            e.printStackTrace();
            getLog().addLog(e.getMessage(), LOG_RES);
            migrationContext.setWorkFlowState(MigrationState.PARTIAL);
        } 
        finalizeTask();
    }

    private String getAliasName(String index) {
        String[] parts = index.split(UNDERSCORE);
        // Matching is by substring, and analytics/audit is tested first, so a name holding both
        // "audit" and "log" keeps four parts; e.g. "gateway_default_analytics_events_1" gives
        // "gateway_default_analytics_events", while "gateway_default_log_1" gives
        // "gateway_default_log".
        if (index.contains(ANALYTICS) || index.contains(AUDIT)) {
            // A name with fewer underscore-separated parts than are read here throws
            // ArrayIndexOutOfBoundsException, which execute's catch turns into a PARTIAL state.
            return parts[0] + UNDERSCORE + parts[1] + UNDERSCORE + parts[2] + UNDERSCORE + parts[3];
        } else if (index.contains(LOG) || index.contains(SOLUTIONS) || index.contains(DASHBOARD)) {
            return parts[0] + UNDERSCORE + parts[1] + UNDERSCORE + parts[2];
        } else {
            return null;
        }
    }
}
