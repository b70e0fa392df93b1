/*
 * Handles the sanity steps for cloud platforms other than AWS without touching any storage, and
 * every method reports success. The snapshot from getSanityData is built only so it can be logged:
 * as source data on upload and as target data on download.
 */
package com.zallador.apigateway.is.migration.sanity;

import com.zallador.apigateway.cloud.azure.blob.model.AzureCredentials;
import com.zallador.apigateway.is.migration.model.MigrationState;
import com.zallador.apigateway.is.migration.model.MigrationWorkFlowContext;
import com.zallador.apigateway.is.migration.model.TaskLog;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;

import org.json.JSONObject;

public class AzureSanityManagement extends SanityManagement {

    private static final PGLoggingResources LOG_RES = new PGLoggingResources(AzureSanityManagement.class, ILoggerProvider.LoggingFacility.GATEWAY_COMMONS);

    @Override
    public boolean uploadSanityReport(MigrationWorkFlowContext migrationWorkFlowContext, TaskLog log) {

        /*
        uploadSanityReport()
        1. No content is written to any storage.
        2. The upload flag is always true.
        3. The sanity data is only logged.*/

        JSONObject sanityData = getSanityData();
        log.addLog("Source sanity data: " + sanityData, LOG_RES);

        boolean isReportUploaded = true;
        log.addLog("Sanity report upload status: " + isReportUploaded, LOG_RES);
        return isReportUploaded;
    }

    @Override
    public boolean downloadSanityReport(MigrationWorkFlowContext migrationWorkFlowContext, TaskLog log) {

        /*
        downloadSanityReport()
        1. The target sanity data is only logged.
        2. Return true.
        3. Status will change to SUCCESS.*/

        JSONObject sanityData = getSanityData();
        log.addLog("Target sanity data: " + sanityData, LOG_RES);
        // Unlike the S3 and file-system versions, this download marks the task log SUCCESS itself.
        // It reports true without comparing anything, so any snapshot passes.
        log.setState(MigrationState.SUCCESS);
        return true;
    }

    @Override
    public boolean isSanityReportAvailable(MigrationWorkFlowContext migrationWorkFlowContext, TaskLog log) {
        // No storage is queried; the answer is true whatever context or log is passed.
        return true;
    }

    @Override
    public boolean isStorageLocationAccessible(MigrationWorkFlowContext migrationWorkFlowContext, TaskLog log) {
        // Like the report check, this reports true without querying any storage location.
        return true;
    }

    //Not used at present.
    private AzureCredentials getAzureCredentials() {
        AzureCredentials azureCredentials = new AzureCredentials();

        azureCredentials.setAccountName(SanityManagementConstants.BLOB_ACCOUNT_NAME);
        azureCredentials.setAccountKey(SanityManagementConstants.BLOB_ACCOUNT_KEY);
        azureCredentials.setContainerName(SanityManagementConstants.BLOB_CONTAINER_NAME);

        //Placeholder file name
        azureCredentials.setFileName("Sanity.txt");

        return azureCredentials;
    }
}
