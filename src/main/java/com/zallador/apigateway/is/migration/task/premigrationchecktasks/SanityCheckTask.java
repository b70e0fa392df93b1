package com.zallador.apigateway.is.migration.task.premigrationchecktasks;

import com.zallador.apigateway.is.migration.model.MigrationWorkFlowContext;
import com.zallador.apigateway.is.migration.model.MigrationWorkFlowType;
import com.zallador.apigateway.is.migration.model.TaskLog;
import com.zallador.apigateway.is.migration.sanity.ISanityManagement;
import com.zallador.apigateway.is.migration.sanity.SanityManagementFactory;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;

/**
 * Pre-migration check that the sanity report location is reachable and, except for core-source
 * workflows, that a report exists.
 */
public class SanityCheckTask implements PreMigrationCheck{

    private static final PGLoggingResources LOG_RES = new PGLoggingResources(
            SanityCheckTask.class, ILoggerProvider.LoggingFacility.GATEWAY_COMMONS);


    @Override
    public boolean check(MigrationWorkFlowContext migrationWorkFlowContext, TaskLog taskLog) {
        // Availability is checked only once the path is accessible, so a failed path check leaves
        // no availability log entry.
        return checkSanityReportPathAccess(migrationWorkFlowContext,taskLog) && checkSanityReportAvailability(migrationWorkFlowContext,taskLog);
    }

    /**
     * Checks the accessibility of the sanity report storage location.
     *
     * @param migrationWorkFlowContext The context of the migration workflow.
     * @param taskLog The log of the current task.
     * @return {@code true} if the sanity report storage location is accessible, {@code false} otherwise.
     */
    private boolean checkSanityReportPathAccess(MigrationWorkFlowContext migrationWorkFlowContext, TaskLog taskLog) {
        ISanityManagement sanityManagement = SanityManagementFactory.getInstance().getSanityManagement();
        boolean isPathAccessible = sanityManagement.isStorageLocationAccessible(migrationWorkFlowContext, taskLog);
        taskLog.addLog("Sanity report path accessible: " + isPathAccessible, LOG_RES);
        return isPathAccessible;
    }

    /**
     * Checks the availability of the sanity report for the specified migration workflow context.
     *
     * @param migrationWorkFlowContext The context of the migration workflow.
     * @param taskLog The log of the current task.
     * @return True if the sanity report is available, false otherwise.
     */
    private boolean checkSanityReportAvailability(MigrationWorkFlowContext migrationWorkFlowContext, TaskLog taskLog) {
        // Core-source workflows skip the report check and pass without a log entry.
        if(MigrationWorkFlowType.CORE_SOURCE == migrationWorkFlowContext.getWorkFlow()){
            return true;
        }
        ISanityManagement sanityManagement = SanityManagementFactory.getInstance().getSanityManagement();
        boolean isSanityReportAvailable = sanityManagement.isSanityReportAvailable(migrationWorkFlowContext, taskLog);
        taskLog.addLog("Sanity report available: " + isSanityReportAvailable, LOG_RES);
        return isSanityReportAvailable;
    }

}
