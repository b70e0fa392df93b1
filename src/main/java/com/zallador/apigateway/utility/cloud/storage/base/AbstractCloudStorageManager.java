package com.zallador.apigateway.utility.cloud.storage.base;

import com.amazonaws.AmazonClientException;
import com.zallador.apigateway.utility.cloud.aws.s3.model.AwsCredentials;
import com.zallador.apigateway.utility.cloud.base.Status;
import com.zallador.apigateway.utility.cloud.storage.exception.CloudStorageObjectAccessException;

import java.io.File;
import java.util.List;

/**
 * The operations on a cloud storage bucket.
 *
 * @param <V> the provider's client type
 */
public abstract class AbstractCloudStorageManager<V> {

    /** A client of the provider, authenticated with the credentials. */
    public abstract V getCloudStorageClient(AwsCredentials credentials);

    /** Logs the objects of the bucket. */
    public abstract void listObjectsInBucket(AwsCredentials credentials) throws CloudStorageObjectAccessException;

    /**
     * Uploads the files into the credentials' folder of the bucket; each key is the folder followed
     * by the file's path relative to the source path.
     */
    public abstract Status<?> uploadObjectsToBucket(AwsCredentials credentials, List<File> files, String sourcePath)
            throws CloudStorageObjectAccessException, AmazonClientException, InterruptedException;

    /**
     * Downloads the credentials' object (or, without an object name, every object of the
     * credentials' folder) into the directory.
     */
    public abstract Status<?> downloadObjectFromBucket(AwsCredentials credentials, String directoryName)
            throws CloudStorageObjectAccessException;
}
