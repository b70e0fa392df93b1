/*
 * Wraps Amazon S3 SDK calls behind the cloud storage manager base class: it downloads one object
 * or a folder's objects into a local directory, hands out release notes and sanity report streams,
 * checks bucket and object existence, lists, uploads, reads tags and deletes. Each public
 * operation builds a fresh client from the given AwsCredentials through getCloudStorageClient, and
 * no client is kept between calls. Bucket, folder and object name from the same AwsCredentials
 * decide every key, with some methods joining folder and object with a slash and others
 * concatenating them directly. Service and client errors are logged field by field and mostly
 * rethrown as CloudStorageObjectAccessException, while local file errors become a failed Status.
 * getAWSCredentials fills an AwsCredentials from FixManagementConstants for callers that have
 * none.
 */
package com.zallador.apigateway.cloud.aws.s3.utils;

import com.amazonaws.AmazonClientException;
import com.amazonaws.AmazonServiceException;
import com.amazonaws.SdkClientException;
import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.auth.InstanceProfileCredentialsProvider;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3ClientBuilder;
import com.amazonaws.services.s3.model.GetObjectRequest;
import com.amazonaws.services.s3.model.GetObjectTaggingRequest;
import com.amazonaws.services.s3.model.GetObjectTaggingResult;
import com.amazonaws.services.s3.model.ListObjectsRequest;
import com.amazonaws.services.s3.model.ObjectListing;
import com.amazonaws.services.s3.model.S3Object;
import com.amazonaws.services.s3.model.S3ObjectSummary;
import com.amazonaws.services.s3.model.Tag;
import com.amazonaws.services.s3.transfer.MultipleFileUpload;
import com.amazonaws.services.s3.transfer.TransferManager;
import com.amazonaws.services.s3.transfer.TransferManagerBuilder;
import com.zallador.apigateway.cloud.Status;
import com.zallador.apigateway.cloud.aws.s3.model.AwsCredentials;
import com.zallador.apigateway.cloud.fixmanagement.FixManagementConstants;
import com.zallador.apigateway.cloud.fixmanagement.model.ReleaseNotes;
import com.zallador.apigateway.cloud.storage.AbstractCloudStorageManager;
import com.zallador.apigateway.cloud.storage.exception.CloudStorageObjectAccessException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * This class is utility class for Amazon S3 SDK interaction. The method defined
 * in this class needs to be used to get the sanity report and release notes as
 * well as used to interact with AWS storage during fix deployment. These
 * Methods facilitate all sort of AWS S3 storage interaction as it is needed in
 * this project.
 */
public class AWSS3Client extends AbstractCloudStorageManager<AmazonS3> {

	private static final Logger LOGGER = Logger.getLogger(AWSS3Client.class.getName());

	/**
	 * Downloads every key in the bucket that begins with the folder name into directoryName,
	 * keeping each key's path below that directory. An IOException on one key leaves the loop, so
	 * later keys are skipped while files already written stay on disk.
	 */
	private final Status downloadObjectsFromBucket(final AwsCredentials sagCredentials, final String directoryName)
			throws CloudStorageObjectAccessException {
		// Only the IOException branch changes what is returned; the S3 branches throw, so the
		// flags they set on this Status are never seen by the caller.
		Status downloadSuccess = new Status<>(true, "Success");
		try {
			AmazonS3 s3Client = getCloudStorageClient(sagCredentials);
			LOGGER.info(DOWNLOADING_AN_OBJECT);
			LOGGER.info(FILES_DOWNLOAD_FROM_THE_BUCKET + sagCredentials.getAwsBucketName());
			LOGGER.info(FILES_DOWNLOAD_FROM_THE_FOLDER + sagCredentials.getAwsFolderName());
			// One listObjects call returns a single page of at most 1,000 keys, so further pages
			// are fetched until the listing is no longer truncated.
			ObjectListing objectListing = s3Client
					.listObjects(new ListObjectsRequest().withBucketName(sagCredentials.getAwsBucketName()));
			while (true) {
				for (S3ObjectSummary objectSummary : objectListing.getObjectSummaries()) {
					String objectName = objectSummary.getKey();
					LOGGER.info(" - " + objectSummary.getKey() + "  " + "(size = " + objectSummary.getSize() + ")");
					// The listing request has no prefix, so filtering happens here as a plain
					// string prefix match: folder name "fix" matches both "fix/a.txt" and
					// "fixes/b.txt".
					if (objectName.startsWith(sagCredentials.getAwsFolderName())) {
						downloadObject(sagCredentials, directoryName, s3Client, objectName);
					}
				}
				if (!objectListing.isTruncated()) {
					break;
				}
				// Fetches the next page using the marker carried in the previous listing, and the
				// loop ends once a page reports it is not truncated.
				objectListing = s3Client.listNextBatchOfObjects(objectListing);
			}

		} catch (AmazonServiceException ase) {
			// Caught before AmazonClientException because AmazonServiceException is its subclass;
			// in the other order these request details would never be logged.
			LOGGER.error(AMAZON_SERVICE_EXCEPTION);
			LOGGER.error(ERROR_FIX_MANAGEMENT_MESSAGE + ase.getMessage());
			LOGGER.error(HTTP_STATUS_CODE + ase.getStatusCode());
			LOGGER.error(AWS_ERROR_CODE + ase.getErrorCode());
			LOGGER.error(ERROR_TYPE + ase.getErrorType());
			LOGGER.error(REQUEST_ID + ase.getRequestId());
			downloadSuccess.setSucceeded(false).setStatusMessage("Request to S3 was rejected with some exception.");
			throw new CloudStorageObjectAccessException("Request to S3 was rejected with some exception.", ase);
		} catch (AmazonClientException ace) {
			LOGGER.error(AMAZON_CLIENT_EXCEPTION);
			LOGGER.error(ERROR_FIX_MANAGEMENT_MESSAGE1 + ace.getMessage());
			downloadSuccess.setSucceeded(false).setStatusMessage("Communication with S3 Failed.");
			throw new CloudStorageObjectAccessException("Communication with S3 Failed.", ace);
		} catch (IOException e) {
			// Reached when downloadObject rejects a key or the local write fails; reported through
			// the returned Status rather than thrown.
			LOGGER.error(IO_EXCEPTION_WHEN_CREATING_A_FILE);
			LOGGER.error(ERROR_MESSAGE + e.getMessage());
			downloadSuccess.setSucceeded(false)
					.setStatusMessage("the method encountered a serious problem when creating a file");
		}

		return downloadSuccess;
	}

	/**
	 * Writes one object to directoryName plus "/" plus the key, creating missing parent
	 * directories and overwriting any existing file; throws IOException without contacting S3 when
	 * the key would land outside directoryName.
	 */
	private void downloadObject(final AwsCredentials sagCredentials, final String directoryName,
			final AmazonS3 s3Client, final String objectName) throws IOException {
		LOGGER.info("key to download " + objectName);
		File file = new File(directoryName + "/" + objectName);
		// Both paths are made absolute and normalized before comparing, so "..": directoryName
		// "/tmp/out" with key "a/b.txt" gives "/tmp/out/a/b.txt" and passes, while key "../x"
		// gives "/tmp/x" and is rejected; Path.startsWith compares whole name elements, so
		// "/tmp/outer" does not match "/tmp/out".
		Path baseDirectory = Paths.get(directoryName + "/").toAbsolutePath().normalize();
		if (!file.toPath().toAbsolutePath().normalize().startsWith(baseDirectory)) {
			throw new IOException("Object key resolves outside of the target directory: " + objectName);
		}
		// Fetched only after the path check, so a rejected key opens no connection.
		S3Object object = s3Client
				.getObject(new GetObjectRequest(sagCredentials.getAwsBucketName(), objectName));
		LOGGER.info("Content-Type: " + object.getObjectMetadata().getContentType());
		InputStream objectData = object.getObjectContent();
		try {
			// For key "a/b/c.txt" this is directoryName/a/b, created with all missing ancestors.
			File directory = new File(file.getParent());
			if (!directory.exists()) {
				Files.createDirectories(Paths.get(directory.getPath()));
			}

			// REPLACE_EXISTING lets a repeated download overwrite earlier files instead of failing
			// with FileAlreadyExistsException.
			Files.copy(objectData, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
		} finally {
			// Closing in finally releases the object's HTTP connection even when the copy fails.
			objectData.close();
		}
	}

	/**
	 * :TODO: This needs to be refacorted some of the code is replicated.
	 */

	public ReleaseNotes getReleaseNotes(AwsCredentials sagCredentials) throws CloudStorageObjectAccessException {
		// Stays the empty ReleaseNotes returned when the IOException branch below is taken.
		ReleaseNotes releaseNotes = new ReleaseNotes();
		try {
			AmazonS3 s3Client = getCloudStorageClient(sagCredentials);
			LOGGER.info(DOWNLOADING_AN_OBJECT);
			LOGGER.info(FILES_DOWNLOAD_FROM_THE_BUCKET + sagCredentials.getAwsBucketName());
			LOGGER.info(FILES_DOWNLOAD_FROM_THE_FOLDER + sagCredentials.getAwsFolderName());
			// The key joins folder and object with a slash: folder "notes" and object "rn.pdf"
			// give "notes/rn.pdf".
			releaseNotes = downloadReleaseNotes(sagCredentials, s3Client,
					sagCredentials.getAwsFolderName() + "/" + sagCredentials.getAwsObjectName());
		} catch (AmazonServiceException ase) {
			LOGGER.error(AMAZON_SERVICE_EXCEPTION);
			LOGGER.error(ERROR_FIX_MANAGEMENT_MESSAGE + ase.getMessage());
			LOGGER.error(HTTP_STATUS_CODE + ase.getStatusCode());
			LOGGER.error(AWS_ERROR_CODE + ase.getErrorCode());
			LOGGER.error(ERROR_TYPE + ase.getErrorType());
			LOGGER.error(REQUEST_ID + ase.getRequestId());
			throw new CloudStorageObjectAccessException("Request to S3 was rejected with some exception.", ase);
		} catch (AmazonClientException ace) {
			LOGGER.error(AMAZON_CLIENT_EXCEPTION);
			LOGGER.error(ERROR_FIX_MANAGEMENT_MESSAGE1 + ace.getMessage());
			throw new CloudStorageObjectAccessException("Communication with S3 Failed.", ace);
		} catch (IOException e) {
			LOGGER.error(IO_EXCEPTION_WHEN_CREATING_A_FILE);
			LOGGER.error(ERROR_MESSAGE + e.getMessage());
		}

		return releaseNotes;
	}

	/**
	 * Returns ReleaseNotes holding the object's open content stream; nothing here closes it, so
	 * the caller owns the stream and must close it to free the connection.
	 */
	private ReleaseNotes downloadReleaseNotes(final AwsCredentials sagCredentials, final AmazonS3 s3Client,
			final String objectName) throws IOException {
		ReleaseNotes releaseNotes = new ReleaseNotes();
		releaseNotes.setFileName(objectName);
		LOGGER.info("key to download " + objectName);
		S3Object object = s3Client
				.getObject(new GetObjectRequest(sagCredentials.getAwsBucketName(), objectName));
		LOGGER.info("Content-Type: " + object.getObjectMetadata().getContentType());
		releaseNotes.setContentType(object.getObjectMetadata().getContentType());
		InputStream objectData = object.getObjectContent();
		releaseNotes.setFileStream(objectData);
		return releaseNotes;
	}

	/**
	 * The key is folder name directly followed by object name with no separator, so the folder
	 * name must carry its own trailing slash: "reports/" plus "sanity.html" gives
	 * "reports/sanity.html". The caller must close the returned stream.
	 */
	public InputStream downloadSanityReport(AwsCredentials awsCredentials) throws CloudStorageObjectAccessException {
		S3Object object;
		try {
			AmazonS3 s3Client = getCloudStorageClient(awsCredentials);
			LOGGER.info(DOWNLOADING_AN_OBJECT);
			LOGGER.info(FILES_DOWNLOAD_FROM_THE_BUCKET + awsCredentials.getAwsBucketName());
			LOGGER.info(FILES_DOWNLOAD_FROM_THE_FOLDER + awsCredentials.getAwsFolderName());
			object = s3Client.getObject(new GetObjectRequest(awsCredentials.getAwsBucketName(),
					awsCredentials.getAwsFolderName() + awsCredentials.getAwsObjectName()));

		} catch (AmazonServiceException ase) {
			LOGGER.error(AMAZON_SERVICE_EXCEPTION);
			LOGGER.error(ERROR_SANITY_MANAGEMENT + ase.getMessage());
			LOGGER.error(HTTP_STATUS_CODE + ase.getStatusCode());
			LOGGER.error(AWS_ERROR_CODE + ase.getErrorCode());
			LOGGER.error(ERROR_TYPE + ase.getErrorType());
			LOGGER.error(REQUEST_ID + ase.getRequestId());
			throw new CloudStorageObjectAccessException("Request to S3 was rejected with some exception.", ase);
		} catch (AmazonClientException ace) {
			LOGGER.error(AMAZON_CLIENT_EXCEPTION);
			LOGGER.error(ERROR_SANITY_MANAGEMENT + ace.getMessage());
			throw new CloudStorageObjectAccessException("Communication with S3 Failed.", ace);
		}
		return object.getObjectContent();

	}

	/**
	 * Service rejections are caught too, as AmazonServiceException extends SdkClientException, and
	 * give false; the AmazonClientException thrown by getCloudStorageClient is not a
	 * SdkClientException and propagates.
	 */
	public boolean isBucketAccessible(AwsCredentials awsCredentials) {
		try {
			AmazonS3 s3Client = getCloudStorageClient(awsCredentials);
			return s3Client.doesBucketExistV2(awsCredentials.getAwsBucketName());
		} catch (SdkClientException sdkClientException) {
			LOGGER.info("Sdk client exception. Exception: " + sdkClientException.getMessage());
			return false;
		}
	}

	/**
	 * Uses the same unseparated folder-plus-object key as downloadSanityReport, so it can check
	 * that report before it is downloaded.
	 */
	public boolean isObjectExists(AwsCredentials awsCredentials) {
		try {
			AmazonS3 s3Client = getCloudStorageClient(awsCredentials);
			return s3Client.doesObjectExist(awsCredentials.getAwsBucketName(),
					awsCredentials.getAwsFolderName() + awsCredentials.getAwsObjectName());
		} catch (SdkClientException sdkClientException) {
			LOGGER.info("Sdk client exception. Exception: " + sdkClientException.getMessage());
			return false;
		}
	}

	/**
	 * Downloads the single object named by folder plus object name (no separator added) when an
	 * object name is given; a null or empty name downloads the whole folder instead.
	 */
	@Override
	public final Status downloadObjectFromBucket(final AwsCredentials sagCredentials, final String directoryName)
			throws CloudStorageObjectAccessException {
		Status downloadSuccess = new Status<>(true, "Success");
		try {
			AmazonS3 s3Client = getCloudStorageClient(sagCredentials);
			LOGGER.info(DOWNLOADING_AN_OBJECT);
			LOGGER.info(FILES_DOWNLOAD_FROM_THE_BUCKET + sagCredentials.getAwsBucketName());
			LOGGER.info(FILES_DOWNLOAD_FROM_THE_FOLDER + sagCredentials.getAwsFolderName());
			if ((sagCredentials.getAwsObjectName() != null)
					&& !"".equalsIgnoreCase(sagCredentials.getAwsObjectName())) {
				downloadObject(sagCredentials, directoryName, s3Client,
						sagCredentials.getAwsFolderName() + sagCredentials.getAwsObjectName());
			} else {
				// A CloudStorageObjectAccessException from the folder download is not caught here
				// and reaches the caller unchanged; otherwise its Status replaces this one.
				downloadSuccess = downloadObjectsFromBucket(sagCredentials, directoryName);
			}

		} catch (AmazonServiceException ase) {
			LOGGER.error(AMAZON_SERVICE_EXCEPTION);
			LOGGER.error(ERROR_FIX_MANAGEMENT_MESSAGE + ase.getMessage());
			LOGGER.error(HTTP_STATUS_CODE + ase.getStatusCode());
			LOGGER.error(AWS_ERROR_CODE + ase.getErrorCode());
			LOGGER.error(ERROR_TYPE + ase.getErrorType());
			LOGGER.error(REQUEST_ID + ase.getRequestId());
			downloadSuccess.setSucceeded(false).setStatusMessage("Request to S3 was rejected with some exception.");
			throw new CloudStorageObjectAccessException("Request to S3 was rejected with some exception.", ase);
		} catch (AmazonClientException ace) {
			LOGGER.error(AMAZON_CLIENT_EXCEPTION);
			LOGGER.error(ERROR_FIX_MANAGEMENT_MESSAGE1 + ace.getMessage());
			downloadSuccess.setSucceeded(false).setStatusMessage("Communication with S3 Failed.");
			throw new CloudStorageObjectAccessException("Communication with S3 Failed.", ace);
		} catch (IOException e) {
			LOGGER.error(IO_EXCEPTION_WHEN_CREATING_A_FILE);
			LOGGER.error(ERROR_MESSAGE + e.getMessage());
			downloadSuccess.setSucceeded(false)
					.setStatusMessage("the method encountered a serious problem when creating a file");
		}
		return downloadSuccess;
	}

	/**
	 * Builds a new client from the static access and secret key with the given region; if building
	 * fails for any reason, for example BasicAWSCredentials rejecting a null key, it retries with
	 * instance profile credentials.
	 */
	@Override
	public final AmazonS3 getCloudStorageClient(final AwsCredentials sagCredentials) {
		AmazonS3 s3 = null;
		try {
			AWSCredentials credentials = null;
			credentials = new BasicAWSCredentials(sagCredentials.getAwsAccessKey(), sagCredentials.getAwsSecretKey());
			s3 = AmazonS3ClientBuilder.standard().withCredentials(new AWSStaticCredentialsProvider(credentials))
					.withRegion(sagCredentials.getAwsBucketRegion()).build();
		} catch (Exception e) {
			try {
				LOGGER.info("Default file is missing trying to load content from the IAM roles");
				// No region is set on this builder, so the SDK resolves one from its default
				// region chain; false disables the background credential refresh thread.
				s3 = AmazonS3ClientBuilder.standard().withCredentials(new InstanceProfileCredentialsProvider(false))
						.build();
			} catch (Exception ex) {
				// Thrown only when both attempts fail; the first exception is discarded and only
				// the second is kept as the cause.
				throw new AmazonClientException(
						"Cannot load the credentials from the credential. Please make sure that your credentials are correct and are in valid format.",
						ex);
			}
		}
		return s3;
	}

	/**
	 * Logs the keys and sizes from a single listObjects call, which returns at most 1,000 keys;
	 * unlike downloadObjectsFromBucket it does not request further pages.
	 */
	@Override
	public final void listObjectsInBucket(final AwsCredentials sagCredentials)
			throws CloudStorageObjectAccessException {
		try {
			AmazonS3 s3Client = getCloudStorageClient(sagCredentials);
			LOGGER.info("Currently you have these objects in your bucket");
			ObjectListing objectListing = s3Client
					.listObjects(new ListObjectsRequest().withBucketName(sagCredentials.getAwsBucketName()));
			for (S3ObjectSummary objectSummary : objectListing.getObjectSummaries()) {
				LOGGER.info(" - " + objectSummary.getKey() + "  " + "(size = " + objectSummary.getSize() + ")");
			}
		} catch (AmazonServiceException ase) {
			LOGGER.error(AMAZON_SERVICE_EXCEPTION);
			LOGGER.error(ERROR_FIX_MANAGEMENT_MESSAGE + ase.getMessage());
			LOGGER.error(HTTP_STATUS_CODE + ase.getStatusCode());
			LOGGER.error(AWS_ERROR_CODE + ase.getErrorCode());
			LOGGER.error(ERROR_TYPE + ase.getErrorType());
			LOGGER.error(REQUEST_ID + ase.getRequestId());
			throw new CloudStorageObjectAccessException("Request to S3 was rejected with some exception.", ase);
		} catch (AmazonClientException ace) {
			LOGGER.error(AMAZON_CLIENT_EXCEPTION);
			LOGGER.error(ERROR_FIX_MANAGEMENT_MESSAGE1 + ace.getMessage());
			throw new CloudStorageObjectAccessException("Communication with S3 Failed.", ace);
		}

	}

	/**
	 * Uploads the given files in one batch and blocks until the whole batch finishes; any failure,
	 * including interruption, becomes a CloudStorageObjectAccessException, so a returned Status
	 * always reports success.
	 */
	@Override
	public final Status uploadObjectsToBucket(final AwsCredentials sagCredentials, final List<File> files,
			final String sourcePath) throws CloudStorageObjectAccessException, AmazonServiceException,
			AmazonClientException, InterruptedException {
		Status uploadStatus = new Status<>(true, "Success");

		TransferManager transferMgr = null;

		try {
			LOGGER.info("Uploading multiple files to the given s3 bucket was initiated.");
			LOGGER.info("Files uploaded to the bucket  " + sagCredentials.getAwsBucketName());
			LOGGER.info("Files uploaded to the folder  " + sagCredentials.getAwsFolderName());
			LOGGER.info("Uploaded files from the path " + sourcePath);
			LOGGER.info("List of files uploaded .............................");
			for (File file : files) {
				LOGGER.info("file " + file.getName());
			}

			AmazonS3 s3Client = getCloudStorageClient(sagCredentials);
			// The transfer manager runs over the client built for this call and is released in the
			// finally block.
			transferMgr = TransferManagerBuilder.standard().withS3Client(s3Client).build();
			// Each key is the folder name as prefix followed by the file's path relative to
			// sourcePath, so the files are expected to lie under sourcePath.
			MultipleFileUpload multiFileUpload = transferMgr.uploadFileList(sagCredentials.getAwsBucketName(),
					sagCredentials.getAwsFolderName(), new File(sourcePath), files);
			try {
				multiFileUpload.waitForCompletion();
			} catch (Exception e) {
				LOGGER.error(ERROR_FIX_MANAGEMENT_MESSAGE1 + e.getMessage());
				// Rethrown so the outer catches can sort the failure by type after it has been
				// logged here.
				throw e;
			}
			LOGGER.info("Uploading multiple files to the given s3 bucket was successful.");
		} catch (AmazonServiceException ase) {
			LOGGER.error(AMAZON_SERVICE_EXCEPTION);
			LOGGER.error(ERROR_FIX_MANAGEMENT_MESSAGE + ase.getMessage());
			LOGGER.error(HTTP_STATUS_CODE + ase.getStatusCode());
			LOGGER.error(AWS_ERROR_CODE + ase.getErrorCode());
			LOGGER.error(ERROR_TYPE + ase.getErrorType());
			LOGGER.error(REQUEST_ID + ase.getRequestId());
			uploadStatus.setSucceeded(false).setStatusMessage("Request to S3 was rejected with some exception.");
			throw new CloudStorageObjectAccessException("Request to S3 was rejected with some exception.", ase);
		} catch (AmazonClientException ace) {
			LOGGER.error(AMAZON_CLIENT_EXCEPTION);
			LOGGER.error(ERROR_FIX_MANAGEMENT_MESSAGE1 + ace.getMessage());
			uploadStatus.setSucceeded(false).setStatusMessage("Communication with S3 Failed.");
			throw new CloudStorageObjectAccessException("Communication with S3 Failed.", ace);
		} catch (Exception ace) {
			// Catches InterruptedException from waitForCompletion and anything else not matched
			// above.
			LOGGER.error(ERROR_FIX_MANAGEMENT_MESSAGE1 + ace.getMessage());
			uploadStatus.setSucceeded(false).setStatusMessage("Communication with S3 Failed.");
			throw new CloudStorageObjectAccessException("Communication with S3 Failed.", ace);
		} finally {
			if (transferMgr != null) {
				// shutdownNow also shuts down the S3 client it was built with, which this method
				// created for this call alone.
				transferMgr.shutdownNow();
			}
		}
		return uploadStatus;
	}

	/**
	 * Reads the tag set of the key given by the object name alone; the folder name is not used. A
	 * service rejection is logged but not thrown, so null is returned in that case.
	 */
	public List<Tag> getS3Tags(AwsCredentials sagCredentials) throws CloudStorageObjectAccessException {
		List<Tag> tags = null;
		try {
			AmazonS3 s3Client = getCloudStorageClient(sagCredentials);

			// s3 object from bucket
			GetObjectTaggingRequest getTaggingRequest = new GetObjectTaggingRequest(
					sagCredentials.getAwsBucketName(), sagCredentials.getAwsObjectName());
			GetObjectTaggingResult getTagsResult = s3Client.getObjectTagging(getTaggingRequest);
			tags = getTagsResult.getTagSet();
		} catch (AmazonServiceException ase) {
			// Unlike the other branches this one does not rethrow, leaving tags null for the
			// return.
			LOGGER.error("Caught an AmazonServiceException, which means your request made it "
					+ "to Amazon S3, but was rejected with an error response " + "for some reason.to Amazon S3, but was rejected with an error response " + "for some reason.");
			LOGGER.error(ERROR_FIX_MANAGEMENT_MESSAGE + ase.getMessage());
			LOGGER.error(HTTP_STATUS_CODE + ase.getStatusCode());
			LOGGER.error(AWS_ERROR_CODE + ase.getErrorCode());
			LOGGER.error(ERROR_TYPE + ase.getErrorType());
			LOGGER.error(REQUEST_ID + ase.getRequestId());
		} catch (AmazonClientException ace) {
			LOGGER.error(AMAZON_CLIENT_EXCEPTION);
			LOGGER.error(ERROR_FIX_MANAGEMENT_MESSAGE1 + ace.getMessage());
			throw new CloudStorageObjectAccessException("Communication with S3 Failed.", ace);
		} catch (Exception ace) {
			LOGGER.error(ERROR_FIX_MANAGEMENT_MESSAGE1 + ace.getMessage());
			throw new CloudStorageObjectAccessException("Communication with S3 Failed.", ace);
		}
		return tags;
	}

	/**
	 * Deletes the key built as folder name, slash, object name, for example "fix" and "old.zip"
	 * give "fix/old.zip".
	 */
	public void deleteOldObject(AwsCredentials sagCredentials) throws CloudStorageObjectAccessException {

		try {
			String key = sagCredentials.getAwsFolderName() + "/" +
					sagCredentials.getAwsObjectName();
			LOGGER.info("Deleting the object from S3.... key name is " + key);
			AmazonS3 s3Client = getCloudStorageClient(sagCredentials);
			s3Client.deleteObject(sagCredentials.getAwsBucketName(), key);
		} catch (AmazonServiceException ase) {
			LOGGER.error("Caught an AmazonServiceException, which means your request made it "
					+ "to Amazon S3, but was rejected with an error response " + "for some reason.to Amazon S3, but was rejected with an error response " + "for some reason.");
			LOGGER.error("Error Message:    " + ase.getMessage());
			LOGGER.error(HTTP_STATUS_CODE + ase.getStatusCode());
			LOGGER.error(AWS_ERROR_CODE + ase.getErrorCode());
			LOGGER.error(ERROR_TYPE + ase.getErrorType());
			LOGGER.error(REQUEST_ID + ase.getRequestId());
			throw new CloudStorageObjectAccessException("Request to S3 was rejected with some exception.", ase);
		} catch (AmazonClientException ace) {
			LOGGER.error(AMAZON_CLIENT_EXCEPTION);
			LOGGER.error("Error Message: " + ace.getMessage());
			throw new CloudStorageObjectAccessException("Communication with S3 Failed.", ace);
		} catch (Exception ace) {
			LOGGER.error("Error Message: " + ace.getMessage());
			throw new CloudStorageObjectAccessException("Communication with S3 Failed.", ace);
		}
	}

	/**
	 * Builds credentials from FixManagementConstants for the sanity report bucket, with region,
	 * object and folder names always set.
	 */
	public static AwsCredentials getAWSCredentials() {

		AwsCredentials awsCredentials = new AwsCredentials();
		awsCredentials.setAwsBucketName(
				FixManagementConstants.SANITY_MANAGEMENT_S3_BUCKET);
		// Regions.fromName throws IllegalArgumentException when the constant names no known
		// region.
		awsCredentials.setAwsBucketRegion(Regions.fromName(FixManagementConstants.S3_BUCKET_REGION));

		// Keys are set only when both are non-blank; otherwise the AwsCredentials defaults remain,
		// and if BasicAWSCredentials rejects them getCloudStorageClient falls back to instance
		// profile credentials.
		if (StringUtils.isNotBlank(FixManagementConstants.S3_BUCKET_ACCESS_KEY)
				&& StringUtils.isNotBlank(FixManagementConstants.S3_BUCKET_SECRET_KEY)) {
			awsCredentials.setAwsAccessKey(FixManagementConstants.S3_BUCKET_ACCESS_KEY);
			awsCredentials.setAwsSecretKey(FixManagementConstants.S3_BUCKET_SECRET_KEY);
		}
		awsCredentials.setAwsObjectName(FixManagementConstants.S3_BUCKET_OBJECT_NAME);
		awsCredentials.setAwsFolderName(FixManagementConstants.S3_BUCKET_FOLDER_NAME);
		return awsCredentials;
	}

	/**
	 * Log message prefixes shared by the methods above; the exception details are appended to
	 * them.
	 */
	public static final String DOWNLOADING_AN_OBJECT = "Downloading an object";
	public static final String FILES_DOWNLOAD_FROM_THE_BUCKET = "Files download from the bucket  ";
	public static final String FILES_DOWNLOAD_FROM_THE_FOLDER = "Files download from the folder  ";
	public static final String AMAZON_SERVICE_EXCEPTION = "Caught an AmazonServiceException, which means your request made it "
			+ "to Amazon S3, but was rejected with an error response " + "for some reason.";
	public static final String AMAZON_CLIENT_EXCEPTION = "Caught an AmazonClientException, which means "
			+ "the client encountered " + "a serious internal problem while trying to communicate with S3, "
			+ "such as not being able to access the network.";
	public static final String ERROR_FIX_MANAGEMENT_MESSAGE = "Error FixManagementMessage:    ";
	public static final String HTTP_STATUS_CODE = "HTTP Status Code: ";
	public static final String AWS_ERROR_CODE = "AWS Error Code:   ";
	public static final String ERROR_TYPE = "Error Type:       ";
	public static final String REQUEST_ID = "Request ID:       ";

	public static final String ERROR_MESSAGE = "Error message:";
	public static final String ERROR_FIX_MANAGEMENT_MESSAGE1 = "Error FixManagementMessage: ";
	public static final String IO_EXCEPTION_WHEN_CREATING_A_FILE = "Caught an IO Exception, "
			+ "which means the method encountered a serious problem when creating a file";
	public static final String ERROR_SANITY_MANAGEMENT = "Error SanityManagement: ";
}
