/*
 * Deletes objects in an S3 location that are older than a retention period given in days.
 * Credentials are resolved from the bucket and folder name, the objects are listed, and each
 * object's age is taken in whole days from its last-modified time. Objects strictly older than the
 * retention period are deleted one at a time. A failed delete is logged and skipped, while a
 * failure while setting up or listing makes the method return false.
 */
package com.zallador.apigateway.utility.handler;

import com.amazonaws.services.s3.model.S3ObjectSummary;
import com.zallador.apigateway.utility.cloud.aws.s3.model.AwsCredentials;
import com.zallador.apigateway.utility.cloud.aws.s3.utils.AWSS3Client;
import com.zallador.apigateway.utility.util.AWSUtil;

import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class LogBackupHandler {

    /**
     * Purge existing log backups in AWS S3 based on retention duration in
     * days.
     *
     * @param bucket        AWS S3 bucket name.
     * @param folderName    AWS folder name.
     * @param retentionDur  Retention duration in days.
     * @return true if the purge ran, false on failure.
     */
    public boolean purgeLogBackupsByRange(String bucket, String folderName, int retentionDur) {
        try {
            AWSS3Client s3Client = new AWSS3Client();
            AwsCredentials credentials = AWSUtil.getAWSS3Credentials(bucket, folderName);
            List<S3ObjectSummary> objects = new AWSS3Client().getObjectsInBucket(credentials);
            if (objects != null && !objects.isEmpty()) {
                objects.stream().forEach((object) -> {
                    Date lastModified = object.getLastModified();
                    Date present = new Date();
                    long diff = present.getTime() - lastModified.getTime();
                    // Truncates to whole days: 47 hours counts as 1 day, so with retentionDur 1 an
                    // object must be at least 48 hours old to be deleted.
                    long daysOld = TimeUnit.DAYS.convert(diff, TimeUnit.MILLISECONDS);
                    System.out.println(
                            "Object " + object.getKey() + " found with " + daysOld + " days old");
                    if ((int) daysOld > retentionDur) {
                        // The inner try keeps one failed delete from stopping the remaining
                        // objects.
                        try {
                            s3Client.deleteObjectsInBucket(credentials, object.getKey());
                            System.out.println("Log file: " + object.getKey() + " deleted successfully");
                        } catch(Exception e1) {
                            System.out.println("Exception thrown while deleting object: " + object.getKey() + " Exception: " + e1.getMessage());
                        }
                    }
                });
            }
            // Returns true even when the listing is empty or some deletes failed.
            return true;
        } catch (Exception e) {
            System.out.println("Exception thrown while purging log backups: " + e.getMessage());
            return false;
        }
    }

}
