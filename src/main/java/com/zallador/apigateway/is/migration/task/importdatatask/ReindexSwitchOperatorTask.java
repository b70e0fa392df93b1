/*
 * Chooses the next branch of the import workflow for one index from the input config. A dashboard
 * index gets -1 and the core index type gets 0. Any other index gets 1 for reindexing, 2 for
 * simple restore or 3 for the quota accumulator index. The choice goes to setNextFlow before
 * finalizeTask, and an exception also sends flow -1 and marks the task FAILURE.
 */
package com.zallador.apigateway.is.migration.task.importdatatask;

import com.zallador.apigateway.is.migration.model.MigrationState;
import com.zallador.apigateway.is.migration.model.MigrationWorkFlowContext;
import com.zallador.apigateway.is.migration.task.AbstractSwitchOperatorTask;
import com.zallador.apigateway.migration.IndicesType;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;

public class ReindexSwitchOperatorTask extends AbstractSwitchOperatorTask {

    // index specific constants
    public static final String INDEX = "index";
    public static final String INDEX_TYPE = "indexType";
    public static final String VERSION_101 = "10.1";
    public static final String ES_INDEX_PREFIX = "gateway_";

    // logs
    private static final PGLoggingResources LOG_RES = new PGLoggingResources(ReindexSwitchOperatorTask.class,
            ILoggerProvider.LoggingFacility.GATEWAY_COMMONS);

    public static final String DASHBOARD = "dashboard";
    public static final String QUOTAACCUMULATOR = "quotaaccumulator";
    public static final String SIMPLE_RESTORE = "simpleRestore";
    public static final String TRUE = "true";

    @Override
    public void execute(MigrationWorkFlowContext migrationContext) {
        super.execute(migrationContext);
        try {
            String indexType = migrationContext.getInputConfig().get(INDEX_TYPE);
            String index = migrationContext.getInputConfig().get(INDEX);
            String simpleRestore = migrationContext.getInputConfig().get(SIMPLE_RESTORE);
            // Dashboard is checked first, so a dashboard index gets -1 whatever its indexType, and
            // needs no indexType at all.
            if (index != null && index.contains(DASHBOARD)) {
                // dashboard index
                getLog().addLog("Setting import data flow for dashboard index", LOG_RES);
                setNextFlow(-1);
            } else if (indexType.equals(IndicesType.CORE.toString())) {
                // for core index type
                getLog().addLog("Setting import data flow for core index type", LOG_RES);
                setNextFlow(0);
            } else {
                // 1: reindex, 2: simple restore, 3: quota accumulator
                int flow = TRUE.equals(simpleRestore) ? 2 : 1;
                // The quota accumulator check overrides simpleRestore: an index containing
                // quotaaccumulator gets 3 even when simpleRestore is true.
                if (index != null && index.contains(QUOTAACCUMULATOR)) {
                    flow = 3;
                }

                if (flow == 1) {
                    getLog().addLog("Setting import data flow for reindexing analytic and log indices", LOG_RES);
                } else if (flow == 2) {
                    getLog().addLog("Setting import data flow for restoring analytic and log indices", LOG_RES);
                } else if (flow == 3) {
                    getLog().addLog("Setting import data flow for quota accumulator index", LOG_RES);
                }
                // flow is always 1, 2 or 3 here, so exactly one of the log lines above is written.
                setNextFlow(flow);
            }
        } catch (Exception e) {
            // Reached, for example, when indexType is missing, since equals is then called on
            // null.
            setNextFlow(-1);
            getLog().addLog(e.getMessage(), LOG_RES);
            getLog().setState(MigrationState.FAILURE);
        }
        finalizeTask();
    }
}
