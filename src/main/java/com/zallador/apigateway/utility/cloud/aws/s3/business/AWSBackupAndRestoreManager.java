/*
 * Backs up local files to an S3 bucket and restores objects from it, driven by a RequestAttributes
 * request. Both operations first call extractCredentials. It reads a key=value configuration file
 * into an AwsCredentials that holds the bucket, the region, the keys and a bucket folder chosen by
 * the request type. Each operation then trims one slash from each end of that folder and hands the
 * work to a new AWSS3Client. When the debug system property is true, the bucket's objects are also
 * listed: before the download on restore and after the upload on backup.
 */
package com.zallador.apigateway.utility.cloud.aws.s3.business;

import com.amazonaws.AmazonClientException;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.s3.AmazonS3;
import com.zallador.apigateway.utility.cloud.aws.s3.model.AwsCredentials;
import com.zallador.apigateway.utility.cloud.aws.s3.utils.AWSS3Client;
import com.zallador.apigateway.utility.cloud.base.Constants;
import com.zallador.apigateway.utility.cloud.base.Status;
import com.zallador.apigateway.utility.cloud.storage.base.AbstractCloudStorageManager;
import com.zallador.apigateway.utility.cloud.storage.base.IBackupAndRestoreManager;
import com.zallador.apigateway.utility.cloud.storage.exception.CloudStorageObjectAccessException;
import com.zallador.apigateway.utility.cloud.storage.exception.FileParsingException;
import com.zallador.apigateway.utility.cloud.storage.model.RequestAttributes;
import com.zallador.apigateway.utility.cloud.storage.utils.FileReader;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * This class is used to backup and restore the contents to AWS S3 Bucket.
 */
public class AWSBackupAndRestoreManager implements IBackupAndRestoreManager {

    /**
     * LOGGER used for logging.
     */
    private static final Logger LOGGER = Logger.getLogger(AWSBackupAndRestoreManager.class.getName());

    /**
     * isDebugEnabled used to debug
     */
    boolean isDebugEnabled = Boolean.parseBoolean(System.getProperty("debug"));

    /**
     * This method is used to restore the given contents from the AWS S3 Bucket.
     * 
     * @param attributes
     * @throws FileParsingException
     * 
     */
    @Override
    public Status<?> restore(RequestAttributes attributes) throws FileParsingException, CloudStorageObjectAccessException {
        // Starts as a success and is overwritten by the download result, or by an empty Status
        // (isSucceeded() false, no message) if S3 access throws CloudStorageObjectAccessException.
        Status<?> status = new Status<>(true, Constants.SUCCESS);

        try {
            // A FileParsingException or a region lookup failure from here is not caught below and
            // reaches the caller.
            AwsCredentials awsCredentials = extractCredentials(attributes);

            // On restore the request's source is the name of the object to fetch, whereas backup
            // treats it as a local path.
            awsCredentials.setAwsObjectName(attributes.getSource());

            AbstractCloudStorageManager<AmazonS3> s3Client = new AWSS3Client();

            LOGGER.info("Is additional information enabled?" + isDebugEnabled);
            if (this.isDebugEnabled) {
                LOGGER.info("Fetching additional information");
                s3Client.listObjectsInBucket(awsCredentials);
            }

            // Falls back to the default download location when no folder is given, writing that
            // default back into the caller's attributes object.
            if(attributes.getDownloadFolder() == null || attributes.getDownloadFolder().isEmpty()){
                attributes.setDownloadFolder(Constants.DOWNLOADLOCATION);
            }

            if(awsCredentials.getAwsFolderName() != null){
                // Removes at most one leading and one trailing slash, so "/configs/" becomes
                // "configs" and "//configs" becomes "/configs"; a null folder, as left by an
                // unknown type, passes through unchanged.
                awsCredentials.setAwsFolderName(awsCredentials.getAwsFolderName().replaceAll("^\\/|\\/$", ""));
            }

            status = s3Client.downloadObjectFromBucket(awsCredentials, attributes.getDownloadFolder());
        } catch (CloudStorageObjectAccessException e) {
            LOGGER.error(e.getMessage());            
            status = new Status<>();
        }

        return status;
    }

    /**
     * This method is used to extract the required credentials from the
     * configuration file
     * 
     * @param attributes
     * @return
     * @throws FileParsingException
     */
    private AwsCredentials extractCredentials(RequestAttributes attributes) throws FileParsingException {
        FileReader reader = new FileReader(attributes.getS3ConfigFile());
        Map<String, String> configCredentials = reader.readDelimitedFile(Constants.CNFDELIMITER);

        String awsBucketName = configCredentials.get(Constants.KEYWORD_BUCKET);
        String awsRegion = configCredentials.get(Constants.KEYWORD_REGION);
        String awsAccessKey = configCredentials.get(Constants.KEYWORD_ACCESS_KEY);
        String awsSecretKey = configCredentials.get(Constants.KEYWORD_SECRET_KEY);

        String awsFolderName = null;

        // attributes.getType() must be non-null; its lowercased value picks which configuration
        // key names the bucket folder, so type "Package" reads the packages backup path key.
        switch (attributes.getType().toLowerCase()) {
        case Constants.TYPE_CONFIG:
            LOGGER.info("Type is configuration file...");
            awsFolderName = configCredentials.get(Constants.KEYWORD_CONFIG);
            break;

        case Constants.TYPE_PACKAGE:
            LOGGER.info("Type is package file...");
            awsFolderName = configCredentials.get(Constants.KEYWORD_PACKAGE);
            break;

        // An unknown type is only logged: the folder name stays null and the credentials are still
        // built.
        default:
            LOGGER.error("Out of given options... Given options are config, package");
            break;
        }

        // Regions.fromName throws IllegalArgumentException when the configured region is absent or
        // is not a known region name.
        return new AwsCredentials.Builder()
                                 .setAwsAccessKey(awsAccessKey)
                                 .setAwsBucketName(awsBucketName)
                                 .setAwsSecretKey(awsSecretKey)
                                 .setAwsFolderName(awsFolderName)
                                 .setAwsBucketRegion(Regions.fromName(awsRegion))
                                 .build();
    }

    /**
     * This method is used to backup the given content to AWS S3 Bucket.
     * 
     * @param attributes
     * @throws FileParsingException
     * @throws CloudStorageObjectAccessException 
     * 
     */
    @Override
    public Status<?> backup(RequestAttributes attributes) throws FileParsingException, CloudStorageObjectAccessException {
        // Starts as an empty Status, so if the upload throws a caught exception the method returns
        // isSucceeded() false with no message.
        Status<?> status = new Status<>();

        AwsCredentials awsCredentials = extractCredentials(attributes);
        File backupFile = new File(attributes.getSource());
        String sourcePath = null;
        List<File> backupFiles = new ArrayList<>();

        if (backupFile.isDirectory()) {
            LOGGER.info("This is a directory");

            // listFiles gives only the directory's direct entries, subdirectories included, and
            // null on an I/O error; a null or empty listing leaves backupFiles empty and
            // sourcePath null.
            File[] fileList = backupFile.listFiles();
            if (fileList != null && fileList.length > 0) {
                LOGGER.info(fileList.length + " file(s) to backup");
                backupFiles = Arrays.asList(fileList);

                sourcePath = attributes.getSource();
            }

        } else {
            LOGGER.info("This is a file.");

            backupFiles.add(backupFile);
            // A source path that does not exist also lands here; "/data/pkg/a.zip" gives
            // "/data/pkg", while a bare "a.zip" has no parent and yields null, which becomes ".".
            sourcePath = backupFile.getParent();
        }

        if(sourcePath == null){
            sourcePath = ".";
        }

        if(awsCredentials.getAwsFolderName() != null){
            awsCredentials.setAwsFolderName(awsCredentials.getAwsFolderName().replaceAll("^\\/|\\/$", ""));
        }
        AbstractCloudStorageManager<AmazonS3> s3Client = new AWSS3Client();

        try {
            LOGGER.info("uploading object to bucket.");
            status = s3Client.uploadObjectsToBucket(awsCredentials, backupFiles, sourcePath);

            LOGGER.info("Is additional information enabled?" + isDebugEnabled);
            if (isDebugEnabled) {
                LOGGER.info("Fetching additional information");
                s3Client.listObjectsInBucket(awsCredentials);
            }
        } catch (AmazonClientException | InterruptedException e) {
            // Only logged; if the exception came from the debug listing after a finished upload,
            // status still holds the upload's result.
            LOGGER.error(e.getMessage());
        }

        return status;
    }

}
