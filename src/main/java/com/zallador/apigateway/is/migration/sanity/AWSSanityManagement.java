/*
 * Runs the sanity-report steps against an S3 bucket. The upload serializes the gateway snapshot
 * from getSanityData and hands it to S3Manager. The download, existence and bucket checks each
 * build a fresh AWSS3Client with credentials from AWSS3Client.getAWSCredentials. The download
 * parses the stored report and compares it with a snapshot taken now through validateSanityReport.
 * Each method writes its outcome to the TaskLog it is given and returns it as a boolean.
 */
package com.zallador.apigateway.is.migration.sanity;

import com.zallador.apigateway.cloud.aws.s3.S3Manager;
import com.zallador.apigateway.cloud.aws.s3.utils.AWSS3Client;
import com.zallador.apigateway.cloud.storage.exception.CloudStorageObjectAccessException;
import com.zallador.apigateway.is.migration.model.MigrationWorkFlowContext;
import com.zallador.apigateway.is.migration.model.TaskLog;
import com.zallador.apigateway.is.util.CommonUtils;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;

import java.io.InputStream;

import org.json.JSONObject;

public class AWSSanityManagement extends SanityManagement {

    private static final PGLoggingResources LOG_RES = new PGLoggingResources(AWSSanityManagement.class, ILoggerProvider.LoggingFacility.GATEWAY_COMMONS);

    @Override
    public boolean uploadSanityReport(MigrationWorkFlowContext migrationWorkFlowContext, TaskLog log) {

        JSONObject sanityData = getSanityData();
        S3Manager s3Manager = new S3Manager();
        boolean isReportUploaded = s3Manager.uploadSanityReport(AWSS3Client.getAWSCredentials(), sanityData.toString());

        log.addLog("Sanity report upload status: " + isReportUploaded, LOG_RES);
        return isReportUploaded;
    }

    @Override
    public boolean downloadSanityReport(MigrationWorkFlowContext migrationWorkFlowContext, TaskLog log) {

        boolean sanityValidationStatus = false;
        try {
            // A null stream leaves the status false without any log entry. A
            // CloudStorageObjectAccessException is logged below and also yields false. A parse
            // failure in the JSONObject constructor is not caught here.
            InputStream inputStream = new AWSS3Client().downloadSanityReport(AWSS3Client.getAWSCredentials());
            if (inputStream != null) {
                String sanityStr = CommonUtils.getStringFromInputStream(inputStream);

                JSONObject sourceSanityData = new JSONObject(sanityStr);
                JSONObject targetSanityData = getSanityData();

                sanityValidationStatus = validateSanityReport(sourceSanityData, targetSanityData);

                if (!sanityValidationStatus) {
                    // By this point validateSanityReport may have removed target API entries that
                    // matched before the comparison stopped. The logged target can therefore lack
                    // those APIs.
                    log.addLog("Source sanity data: " + sourceSanityData, LOG_RES);
                    log.addLog("Target sanity data: " + targetSanityData, LOG_RES);
                }
            }
        } catch (CloudStorageObjectAccessException e) {
            log.addLog(e.getMessage(), LOG_RES);
        }

        return sanityValidationStatus;
    }

    @Override
    public boolean isSanityReportAvailable(MigrationWorkFlowContext migrationWorkFlowContext, TaskLog log) {

        boolean isObjectExists = new AWSS3Client().isObjectExists(AWSS3Client.getAWSCredentials());
        log.addLog("Is sanity report available in AWS S3: " + isObjectExists, LOG_RES);

        return isObjectExists;
    }

    @Override
    public boolean isStorageLocationAccessible(MigrationWorkFlowContext migrationWorkFlowContext, TaskLog log) {

        boolean isBucketAccessible = new AWSS3Client().isBucketAccessible(AWSS3Client.getAWSCredentials());
        log.addLog("Is bucket accessible: " + isBucketAccessible, LOG_RES);

        return isBucketAccessible;
    }
}
