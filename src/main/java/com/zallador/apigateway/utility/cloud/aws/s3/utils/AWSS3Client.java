/*
 * Each operation builds its own S3 client from the credentials and works within the bucket and
 * folder they name. Listing follows continuation tokens until the whole prefix listing is read.
 * Download fetches either the one object named in the credentials or every non-directory key from
 * that listing, and writes each below the local directory. Upload hands the file list to a
 * transfer manager and waits for it. SDK client errors come back as
 * CloudStorageObjectAccessException, while a local write failure during download becomes a failed
 * Status.
 */
package com.zallador.apigateway.utility.cloud.aws.s3.utils;

import com.amazonaws.AmazonClientException;
import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.auth.InstanceProfileCredentialsProvider;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3ClientBuilder;
import com.amazonaws.services.s3.model.GetObjectRequest;
import com.amazonaws.services.s3.model.ListObjectsV2Request;
import com.amazonaws.services.s3.model.ListObjectsV2Result;
import com.amazonaws.services.s3.model.S3ObjectSummary;
import com.amazonaws.services.s3.transfer.MultipleFileUpload;
import com.amazonaws.services.s3.transfer.TransferManager;
import com.amazonaws.services.s3.transfer.TransferManagerBuilder;
import com.zallador.apigateway.utility.cloud.aws.s3.model.AwsCredentials;
import com.zallador.apigateway.utility.cloud.base.Constants;
import com.zallador.apigateway.utility.cloud.base.Status;
import com.zallador.apigateway.utility.cloud.storage.base.AbstractCloudStorageManager;
import com.zallador.apigateway.utility.cloud.storage.exception.CloudStorageObjectAccessException;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Access to an AWS S3 bucket: list, upload, download and delete objects. The client uses the
 * access and secret key of the credentials, or the instance profile when none are given.
 */
public class AWSS3Client extends AbstractCloudStorageManager<AmazonS3> {

    private static final Logger LOGGER = Logger.getLogger(AWSS3Client.class.getName());

    @Override
    public AmazonS3 getCloudStorageClient(AwsCredentials credentials) {
        // A new client is built on every call and nothing is cached, so a download that lists the
        // folder first builds two clients.
        AmazonS3ClientBuilder builder = AmazonS3ClientBuilder.standard();
        // Static keys are used only when both are present; a single key alone falls through to the
        // instance profile.
        if (credentials.getAwsAccessKey() != null && credentials.getAwsSecretKey() != null) {
            builder.withCredentials(new AWSStaticCredentialsProvider(
                    new BasicAWSCredentials(credentials.getAwsAccessKey(), credentials.getAwsSecretKey())));
        } else {
            LOGGER.info("No access key configured, using the credentials of the instance profile");
            // The false argument turns off the provider's asynchronous credential refresh.
            builder.withCredentials(new InstanceProfileCredentialsProvider(false));
        }
        // Without a region, the builder's own default region lookup decides where requests go.
        if (credentials.getAwsBucketRegion() != null) {
            builder.withRegion(credentials.getAwsBucketRegion());
        }
        return builder.build();
    }

    @Override
    public void listObjectsInBucket(AwsCredentials credentials) throws CloudStorageObjectAccessException {
        LOGGER.info("Currently you have these objects in your bucket");
        for (S3ObjectSummary summary : getObjectsInBucket(credentials)) {
            LOGGER.info(" - " + summary.getKey() + "  (size = " + summary.getSize() + ")");
        }
    }

    /** The objects of the credentials' folder (the whole bucket without a folder). */
    public List<S3ObjectSummary> getObjectsInBucket(AwsCredentials credentials) throws CloudStorageObjectAccessException {
        try {
            AmazonS3 s3 = getCloudStorageClient(credentials);
            List<S3ObjectSummary> objects = new ArrayList<>();
            ListObjectsV2Request request = new ListObjectsV2Request().withBucketName(credentials.getAwsBucketName());
            // The prefix is matched as plain text with no delimiter, so nested keys are listed
            // too, and a folder "backups" also matches "backups-old/a.txt".
            if (credentials.getAwsFolderName() != null && !credentials.getAwsFolderName().isEmpty()) {
                request.withPrefix(credentials.getAwsFolderName());
            }
            ListObjectsV2Result result;
            // The first request has no continuation token. Each page's next token is set on the
            // same request, and the loop ends at the first page that is not marked truncated.
            do {
                result = s3.listObjectsV2(request);
                objects.addAll(result.getObjectSummaries());
                request.setContinuationToken(result.getNextContinuationToken());
            } while (result.isTruncated());
            return objects;
        } catch (AmazonClientException e) {
            throw new CloudStorageObjectAccessException("Listing the objects of bucket " + credentials.getAwsBucketName() + " failed", e);
        }
    }

    /** Deletes the object with the key from the bucket. */
    public void deleteObjectsInBucket(AwsCredentials credentials, String key) throws CloudStorageObjectAccessException {
        try {
            getCloudStorageClient(credentials).deleteObject(credentials.getAwsBucketName(), key);
        } catch (AmazonClientException e) {
            throw new CloudStorageObjectAccessException("Deleting object " + key + " failed", e);
        }
    }

    @Override
    public Status<?> uploadObjectsToBucket(AwsCredentials credentials, List<File> files, String sourcePath)
            throws CloudStorageObjectAccessException, AmazonClientException, InterruptedException {
        LOGGER.info("Uploading " + files.size() + " file(s) from " + sourcePath + " to bucket "
                + credentials.getAwsBucketName() + ", folder " + credentials.getAwsFolderName());
        TransferManager transferManager = TransferManagerBuilder.standard()
                .withS3Client(getCloudStorageClient(credentials)).build();
        try {
            // Each key is the folder prefix followed by the file's path relative to sourcePath, so
            // the files must lie below that directory.
            MultipleFileUpload upload = transferManager.uploadFileList(credentials.getAwsBucketName(),
                    credentials.getAwsFolderName(), new File(sourcePath), files);
            // Blocks until every file is sent. An interrupt while waiting leaves through
            // InterruptedException, not through the catch below.
            upload.waitForCompletion();
            LOGGER.info("Uploading the files was successful.");
            return new Status<>(true, Constants.SUCCESS);
        } catch (AmazonClientException e) {
            throw new CloudStorageObjectAccessException("Uploading to bucket " + credentials.getAwsBucketName() + " failed", e);
        } finally {
            // shutdownNow also shuts down the S3 client passed to the builder, which no other code
            // holds.
            transferManager.shutdownNow();
        }
    }

    @Override
    public Status<?> downloadObjectFromBucket(AwsCredentials credentials, String directoryName)
            throws CloudStorageObjectAccessException {
        try {
            AmazonS3 s3 = getCloudStorageClient(credentials);
            String folder = credentials.getAwsFolderName();
            String object = credentials.getAwsObjectName();
            if (object != null && !object.isEmpty()) {
                // With folder "config" and object "gw.xml", the key is "config", then the SLASH
                // constant, then "gw.xml". Without a folder, the object name is the whole key.
                String key = folder == null || folder.isEmpty() ? object : folder + Constants.SLASH + object;
                download(s3, credentials.getAwsBucketName(), key, directoryName, folder);
            } else {
                for (S3ObjectSummary summary : getObjectsInBucket(credentials)) {
                    // A key ending in the separator would map to a directory rather than a file,
                    // so it is skipped.
                    if (!summary.getKey().endsWith(Constants.SLASH)) {
                        download(s3, credentials.getAwsBucketName(), summary.getKey(), directoryName, folder);
                    }
                }
            }
            return new Status<>(true, Constants.SUCCESS);
        } catch (AmazonClientException e) {
            throw new CloudStorageObjectAccessException("Downloading from bucket " + credentials.getAwsBucketName() + " failed", e);
        } catch (IOException e) {
            LOGGER.error("Writing the downloaded object failed: " + e.getMessage());
            return new Status<>(false, "Writing the downloaded object failed: " + e.getMessage());
        }
    }

    /**
     * Writes the object under the directory, at its key relative to the folder; a key that would
     * lead out of the directory is refused.
     */
    private void download(AmazonS3 s3, String bucket, String key, String directoryName, String folder) throws IOException {
        // The folder and the one separator character after it are cut off, so folder "config" and
        // key "config" + SLASH + "a.xml" give "a.xml". A key outside the folder, such as one from
        // a "config2" prefix match, is kept whole.
        String relative = folder != null && !folder.isEmpty() && key.startsWith(folder + Constants.SLASH)
                ? key.substring(folder.length() + 1) : key;
        Path base = Paths.get(directoryName).toAbsolutePath().normalize();
        Path target = base.resolve(relative).normalize();
        // Both paths are normalized before startsWith, which catches keys with ".." parts or an
        // absolute path. A key equal to the folder leaves an empty relative path that resolves to
        // the directory itself, so it is refused too.
        if (!target.startsWith(base) || target.equals(base)) {
            throw new IOException("Object key leads out of the download folder: " + key);
        }
        // Here target lies strictly below base, so its parent is never null. Missing directories
        // for nested keys are created first.
        Files.createDirectories(target.getParent());
        LOGGER.info("Downloading object " + key + " to " + target);
        s3.getObject(new GetObjectRequest(bucket, key), target.toFile());
    }
}
