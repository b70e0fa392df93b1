/*
 * Runs the asset-transformation step of a migration. It builds a MigrationConfig for the TRANSFORM
 * action, gets the migrationExecutor bean, initializes it with that config and runs its handlers.
 * Cloud instances additionally get the cloud flag and the cloud handler path. A status that does
 * not report success, or any exception from the run, sets the task log to FAILURE. finalizeTask is
 * called after the try block whichever way it ended.
 */
package com.zallador.apigateway.is.migration.task;

import com.zallador.apigateway.is.migration.MigrationConfigurations;
import com.zallador.apigateway.is.migration.model.MigrationState;
import com.zallador.apigateway.is.migration.model.MigrationWorkFlowContext;
import com.zallador.apigateway.is.util.CommonUtils;
import com.zallador.apigateway.migration.IMigrationExecutor;
import com.zallador.apigateway.migration.MigrationAction;
import com.zallador.apigateway.migration.MigrationActionStatus;
import com.zallador.apigateway.migration.MigrationConfig;
import com.zallador.apigateway.migration.ReportData;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;

public class TransformAssetsTask extends AbstractMigrationTask {

    public static final String IS_CLOUD = "isCloud";
    public static final String TRUE = "true";

    public static final String MIG_EXECUTOR_BEAN = "migrationExecutor";
    
    private static final PGLoggingResources LOG_RES = new PGLoggingResources(TransformAssetsTask.class,
            ILoggerProvider.LoggingFacility.GATEWAY_COMMONS);

    @Override
    public void execute(MigrationWorkFlowContext migrationContext) {
        super.execute(migrationContext);
        MigrationConfig migrationConfig = new MigrationConfig();
        if (CommonUtils.isCloudInstance()) {
            getLog().addLog("This is a cloud instance, setting up cloud migration handlers", LOG_RES);
            migrationConfig.setCloud(true);
            migrationConfig.setCloudMigrationHandler(MigrationConfigurations.MIGRATION_CLOUD_HANDLER_PATH.toString());
        }
        // These settings apply to cloud and non-cloud runs alike; only the cloud fields above
        // depend on the instance type.
        migrationConfig.setOriginREST(true);
        migrationConfig.setAction(MigrationAction.TRANSFORM);
        
        try {
            MigrationActionStatus status = createExecutor(migrationConfig)
                    .executeHandlers(new ReportData());
            status.setAction(MigrationAction.TRANSFORM);
            // Boolean.TRUE.equals treats a null success value like false, so a status without a
            // result is handled as a failure and its failure reason is logged.
            if (Boolean.TRUE.equals(status.getSuccess())) {
                getLog().addLog("Transformation of Assets completed", LOG_RES);
            } else {
                getLog().addLog(status.getFailureReason(), LOG_RES);
                getLog().setState(MigrationState.FAILURE);
            }
        } catch (InterruptedException e) {
            getLog().addLog("Transform Asset failed with exception: " + e.getMessage(), LOG_RES);
            getLog().setState(MigrationState.FAILURE);
            Thread.currentThread().interrupt();
        } catch (Exception exe) {
            getLog().setState(MigrationState.FAILURE);
            getLog().addLog("Transform Asset failed with exception: " + exe.getMessage(), LOG_RES);
        }
        finalizeTask();
    }

    /**
     * Fetches the executor bean on each call and initializes it with the given config before
     * returning it, so executeHandlers always runs against this task's settings. Any failure is
     * thrown to execute's catch clauses.
     */
    private IMigrationExecutor createExecutor(MigrationConfig migrationConfig) throws Exception {
        IMigrationExecutor executor = (IMigrationExecutor) BeanConfigUtil.getInstance()
                .getBean(MIG_EXECUTOR_BEAN);
        executor.initializeContext(migrationConfig);

        return executor;
    }
    
}
