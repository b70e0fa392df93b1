package com.zallador.apigateway.is.migration.sanity;

import com.zallador.apigateway.is.migration.model.MigrationWorkFlowContext;
import com.zallador.apigateway.is.migration.model.TaskLog;

/**
 * Contract for moving a sanity snapshot between gateways. One side uploads its snapshot, and the
 * other downloads it and compares it with its own state. SanityManagementFactory picks the
 * storage: S3, file system or Azure.
 */
public interface ISanityManagement {

    /**
     * Upload sanity report to the storage location
     * @param migrationWorkFlowContext
     * @param log
     * @return true if the report was uploaded
     */
    boolean uploadSanityReport(MigrationWorkFlowContext migrationWorkFlowContext, TaskLog log);

    /**
     * Download sanity report from the storage location and validate it
     * @param migrationWorkFlowContext
     * @param log
     * @return true if the sanity validation succeeded
     */
    boolean downloadSanityReport(MigrationWorkFlowContext migrationWorkFlowContext, TaskLog log);

    /**
     * Validate if sanity report is available
     * @param migrationWorkFlowContext
     * @param log
     * @return true if the report is available
     */
    boolean isSanityReportAvailable(MigrationWorkFlowContext migrationWorkFlowContext, TaskLog log);

    /**
     * Validate if the storage location is accessible
     * @param migrationWorkFlowContext
     * @param log
     * @return true if the storage location is accessible
     */
    boolean isStorageLocationAccessible(MigrationWorkFlowContext migrationWorkFlowContext, TaskLog log);
}
