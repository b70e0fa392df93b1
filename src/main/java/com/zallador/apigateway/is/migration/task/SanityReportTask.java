/*
 * Runs the sanity-report step of a migration: a core-source workflow uploads the report and a
 * core-target workflow downloads it. The boolean returned by the ISanityManagement call becomes
 * the task log's SUCCESS or FAILURE state, and any exception becomes FAILURE with its message
 * logged.
 */
package com.zallador.apigateway.is.migration.task;

import com.zallador.apigateway.is.migration.model.MigrationState;
import com.zallador.apigateway.is.migration.model.MigrationWorkFlowContext;
import com.zallador.apigateway.is.migration.model.MigrationWorkFlowType;
import com.zallador.apigateway.is.migration.sanity.ISanityManagement;
import com.zallador.apigateway.is.migration.sanity.SanityManagementFactory;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;

public class SanityReportTask extends AbstractMigrationTask {

    private static final PGLoggingResources LOG_RES = new PGLoggingResources(SanityReportTask.class,
            ILoggerProvider.LoggingFacility.GATEWAY_COMMONS);
    
    @Override
    public void execute(MigrationWorkFlowContext migrationWorkFlowContext) {
        super.execute(migrationWorkFlowContext);
        
        // The lookup sits before the try, so an exception thrown here skips both the catch and the
        // finally block below.
        ISanityManagement sanityManagement = SanityManagementFactory.getInstance().getSanityManagement();
        try {
            // Workflow types other than CORE_SOURCE and CORE_TARGET match neither branch, so no
            // state is set and the task is only logged as ended and finalized.
            if (MigrationWorkFlowType.CORE_SOURCE == migrationWorkFlowContext.getWorkFlow()) {
                getLog().addLog("Upload sanity report", LOG_RES);
                if (sanityManagement.uploadSanityReport(migrationWorkFlowContext, getLog())) {
                    getLog().setState(MigrationState.SUCCESS);
                } else {
                    getLog().setState(MigrationState.FAILURE);
                }
            } else if (MigrationWorkFlowType.CORE_TARGET == migrationWorkFlowContext.getWorkFlow()) {
                getLog().addLog("Download sanity report", LOG_RES);
                if (sanityManagement.downloadSanityReport(migrationWorkFlowContext, getLog())) {
                    getLog().setState(MigrationState.SUCCESS);
                } else {
                    getLog().setState(MigrationState.FAILURE);
                }
            }
        } catch(Exception ex) {
            getLog().addLog("Exception occurred while executing sanity report task. Exception:  " + ex.getMessage(), LOG_RES);
            getLog().setState(MigrationState.FAILURE);
        } finally {
            getLog().addLog("Sanity Report Task ended", LOG_RES);
            finalizeTask();
        }
    }

}
