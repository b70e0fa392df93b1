/*
 * Base type for a cloud storage back end, generic in V, the client type that getCloudStorageClient
 * builds from the given AwsCredentials. Every operation takes those credentials explicitly rather
 * than holding them as state. Upload and download report through a Status result, while listing
 * returns nothing.
 */
package com.zallador.apigateway.cloud.storage;

import com.amazonaws.AmazonClientException;
import com.amazonaws.AmazonServiceException;
import com.zallador.apigateway.cloud.Status;
import com.zallador.apigateway.cloud.aws.s3.model.AwsCredentials;
import com.zallador.apigateway.cloud.storage.exception.CloudStorageObjectAccessException;

import java.io.File;
import java.util.List;

public abstract class AbstractCloudStorageManager<V>
{
	

	
	public abstract V getCloudStorageClient(AwsCredentials pCredentials)throws CloudStorageObjectAccessException;
	
	public abstract void listObjectsInBucket(AwsCredentials pCredentials)throws CloudStorageObjectAccessException;
	
	/**
	 * Besides the storage exception, uploads may also throw the AWS SDK service and client
	 * exceptions and InterruptedException, which callers must handle or declare.
	 */
	public abstract Status<?> uploadObjectsToBucket(AwsCredentials pCredentials, List<File> pObjectList, String pTenantSubDomain) throws 
	CloudStorageObjectAccessException, AmazonServiceException, AmazonClientException, InterruptedException;
	
	public abstract Status<?> downloadObjectFromBucket(AwsCredentials pCredentials, String pObjectName)throws CloudStorageObjectAccessException;

}
