/*
 * Implements the same fix-management operations on an S3 bucket. Scheduling writes the request
 * through S3Manager into a folder of the configured bucket, and removing deletes the tenant's
 * object in that folder. The lookup methods return fixed values (an empty list, null or false),
 * and updateOperation always returns false. Both storage operations build an AwsCredentials with
 * the bucket name, a region resolved from the configured region name, keys from setConfiguredKeys,
 * and a folder that defaults to "requested".
 */
package com.zallador.apigateway.cloud.fixmanagement;

import com.amazonaws.regions.Regions;
import com.zallador.apigateway.cloud.aws.s3.S3Manager;
import com.zallador.apigateway.cloud.aws.s3.model.AwsCredentials;
import com.zallador.apigateway.cloud.fixmanagement.model.FixManagementMessage;
import com.zallador.apigateway.cloud.fixmanagement.model.FixSchedule;
import com.zallador.apigateway.cloud.fixmanagement.model.FixVersion;
import com.zallador.apigateway.cloud.fixmanagement.model.MajorVersion;
import com.zallador.apigateway.cloud.storage.exception.CloudStorageObjectAccessException;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;

import java.util.ArrayList;
import java.util.List;

/**
 * S3 storage objects are used for fix scheduling.
 */
public class S3FixManagement extends FixManagement {
    private static final PGLoggingResources LOGGER = new PGLoggingResources(S3FixManagement.class, ILoggerProvider.LoggingFacility.CONFIGURATION);

    @Override
    public List<FixVersion> getAvailableFixVersions() {
        return new ArrayList<>();
    }

    @Override
    public FixSchedule getFixSchedule() {
        return null;
    }

    /**
     * Returns null rather than an empty list, so callers must check for null before iterating.
     */
    @Override
    public List<MajorVersion> getMajorVersions() {
        return null;
    }

    @Override
    public boolean getContractInfo() {
        return false;
    }

    /**
     * Fills in tenant fields on the caller's message object itself before handing it to S3Manager;
     * the result is whatever scheduledOperation reports.
     */
    @Override
    public boolean scheduleOperation(FixManagementMessage fixManagementMessage) {


        LOGGER.logger().info("Scheduling operation");
        S3Manager manager = new S3Manager();
        AwsCredentials credentials = new AwsCredentials();
        credentials.setAwsBucketName(FixManagementConstants.FIX_MANAGEMENT_S3_BUCKET);
        // Regions.fromName throws IllegalArgumentException when the configured region name is not
        // a known region.
        credentials.setAwsBucketRegion(Regions.fromName(FixManagementConstants.S3_BUCKET_REGION));
        setConfiguredKeys(credentials);
        String folderName = FixManagementConstants.REQUESTED;
        // A null or empty folder setting falls back to "requested"; removeSchedule applies the
        // same rule, so both use the same folder.
        credentials.setAwsFolderName((folderName == null || folderName.isEmpty()) ? "requested" : folderName);
        fixManagementMessage.setSubdomain(FixManagementConstants.SUBDOMAIN);
        // The tenant id is set to the subdomain, the same value as the subdomain field.
        fixManagementMessage.setTenantId(FixManagementConstants.SUBDOMAIN);
        fixManagementMessage.setInitatedTime(System.currentTimeMillis());
        fixManagementMessage.setCurrentVersion(FixManagementConstants.CURRENT_VERSION_NUMBER);
        LOGGER.logger().info("Schedule the fix update for the customer" + FixManagementConstants.SUBDOMAIN);
        return manager.scheduledOperation(credentials, fixManagementMessage);
    }

    @Override
    public boolean updateOperation(FixManagementMessage fixManagementMessage) throws Exception {
        return false;
    }

    @Override
    public boolean removeSchedule() throws Exception {

        LOGGER.logger().info("Removing schedule");
        S3Manager manager = new S3Manager();
        // The object key is the subdomain plus ".txt", e.g. "tenant1" gives "tenant1.txt".
        String tenantKey = FixManagementConstants.SUBDOMAIN + ".txt";
        AwsCredentials credentials = new AwsCredentials();
        credentials.setAwsBucketName(FixManagementConstants.FIX_MANAGEMENT_S3_BUCKET);
        credentials.setAwsBucketRegion(Regions.fromName(FixManagementConstants.S3_BUCKET_REGION));
        setConfiguredKeys(credentials);
        String folderName = FixManagementConstants.REQUESTED;
        credentials.setAwsFolderName((folderName == null || folderName.isEmpty()) ? "requested" : folderName);
        credentials.setAwsObjectName(tenantKey);
        LOGGER.logger().info("Going to remove the schedule of the customer " + FixManagementConstants.SUBDOMAIN);

        try {
            manager.deleteScheduledOperation(credentials);
        } catch (CloudStorageObjectAccessException ex) {
            LOGGER.logger().error("Unable to remove the schedule..." + ex.getMessage(), ex);
            throw ex;
        }
        return true;
    }
}
