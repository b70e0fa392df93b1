/*
 * Implements backup and restore against an S3 bucket. Both operations first parse the config file
 * named in the request into key/value pairs, then build AwsCredentials from them: bucket, region,
 * access keys and a folder picked by the request type. They normalise the folder's slashes and
 * hand the transfer to a new AWSS3Client. Restore downloads the object named by source into a
 * download folder, which defaults to ./cloud/bin. Backup uploads one file, or the direct entries
 * of a directory. When the debug property is true, the bucket contents are also listed.
 */
package com.zallador.apigateway.cloud.aws.s3;

import com.amazonaws.AmazonClientException;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.s3.AmazonS3;
import com.zallador.apigateway.cloud.Constants;
import com.zallador.apigateway.cloud.Status;
import com.zallador.apigateway.cloud.aws.s3.model.AwsCredentials;
import com.zallador.apigateway.cloud.aws.s3.utils.AWSS3Client;
import com.zallador.apigateway.cloud.storage.AbstractCloudStorageManager;
import com.zallador.apigateway.cloud.storage.IBackupAndRestoreManager;
import com.zallador.apigateway.cloud.storage.exception.CloudStorageObjectAccessException;
import com.zallador.apigateway.cloud.storage.exception.FileParsingException;
import com.zallador.apigateway.cloud.storage.model.RequestAttributes;
import com.zallador.apigateway.cloud.storage.utils.FileReader;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AWSBackupAndRestoreManager implements IBackupAndRestoreManager {

	private static final Logger LOGGER = LogManager.getLogger(AWSBackupAndRestoreManager.class.getName());

	/**
	 * Read from -Ddebug when the instance is created; parseBoolean gives false for a missing value
	 * or for anything other than "true", ignoring case.
	 */
	boolean isDebugEnabled = Boolean.parseBoolean(System.getProperty("debug"));

	@Override
	public Status<?> restore(RequestAttributes attributes) throws FileParsingException, CloudStorageObjectAccessException {

		// Replaced by the download result; if the client throws CloudStorageObjectAccessException,
		// a no-arg Status is returned instead, so callers see a false flag and a null message.
		Status<?> status = new Status<>(true, Constants.SUCCESS);

		try {

			AwsCredentials awsCredentials = extractCredentials(attributes);

			// The object key to fetch is the request's source as given, for example a bare file
			// name such as test.txt.
			awsCredentials.setAwsObjectName(attributes.getSource());

			AbstractCloudStorageManager<AmazonS3> s3Client = new AWSS3Client();

			LOGGER.info("Is additional information enabled?" + isDebugEnabled);

			if (isDebugEnabled) {

				LOGGER.info("Fetching additional information");

				s3Client.listObjectsInBucket(awsCredentials);
			}

			if (attributes.getDownloadFolder() == null || attributes.getDownloadFolder().isEmpty()) {

				attributes.setDownloadFolder(Constants.DOWNLOADLOCATION);

			}

			// The folder is null when the type matched neither config nor package, or when the key
			// is missing from the file.
			if (awsCredentials.getAwsFolderName() != null) {

				// strip a leading slash from the folder name
				awsCredentials.setAwsFolderName(awsCredentials.getAwsFolderName().replaceAll("^\\/|", Constants.EMPTYSPACE));

			}

			status = s3Client.downloadObjectFromBucket(awsCredentials, attributes.getDownloadFolder());

		} catch (CloudStorageObjectAccessException e) {

			LOGGER.error(e.getMessage());

			status = new Status<>();

		}

		return status;

	}

	/**
	 * Builds credentials from the config file; Regions.fromName throws IllegalArgumentException
	 * for a region name it does not know, and neither backup nor restore catches it.
	 */
	private AwsCredentials extractCredentials(RequestAttributes attributes) throws FileParsingException {

		FileReader reader = new FileReader(attributes.getS3ConfigFile());

		Map<String, String> configCredentials = reader.readDelimitedFile(Constants.CNFDELIMITER);

		String awsBucketName = configCredentials.get(Constants.KEYWORD_BUCKET);

		String awsRegion = configCredentials.get(Constants.KEYWORD_REGION);

		String awsAccessKey = configCredentials.get(Constants.KEYWORD_ACCESS_KEY);

		String awsSecretKey = configCredentials.get(Constants.KEYWORD_SECRET_KEY);

		String awsFolderName = null;

		// The type is lowercased, so "Config" or "PACKAGE" also match; any other value leaves the
		// folder null.
		switch (attributes.getType().toLowerCase()) {

		case Constants.TYPE_CONFIG:

			LOGGER.info("Type is configuration file...");

			awsFolderName = configCredentials.get(Constants.KEYWORD_CONFIG);

			break;

		case Constants.TYPE_PACKAGE:

			LOGGER.info("Type is package file...");

			awsFolderName = configCredentials.get(Constants.KEYWORD_PACKAGE);

			break;

		default:

			LOGGER.error("Out of given options... Given options are config, package");

			break;

		}

		return new AwsCredentials.Builder().setAwsAccessKey(awsAccessKey).setAwsBucketName(awsBucketName).setAwsSecretKey(awsSecretKey)
				.setAwsFolderName(awsFolderName).setAwsBucketRegion(Regions.fromName(awsRegion)).build();
	}

	@Override
	public Status<?> backup(RequestAttributes attributes) throws FileParsingException, CloudStorageObjectAccessException {

		// Stays a no-arg failure Status if the upload throws one of the caught exceptions.
		Status<?> status = new Status<>();

		AwsCredentials awsCredentials = extractCredentials(attributes);

		File backupFile = new File(attributes.getSource());

		String sourcePath = null;

		List<File> backupFiles = new ArrayList<>();

		// For a directory, only its direct entries are taken, as listFiles returns them; an empty
		// or unreadable directory leaves the list empty and sourcePath null.
		if (backupFile.isDirectory()) {

			LOGGER.info("This is a directory");

			File[] fileList = backupFile.listFiles();

			if (fileList != null && fileList.length > 0) {

				LOGGER.info(fileList.length + " file(s) to backup");

				backupFiles = Arrays.asList(fileList);

				sourcePath = attributes.getSource();

			}

		} else {

			LOGGER.info("This is a file.");

			backupFiles.add(backupFile);

			// getParent is null for a bare name such as test.txt, which the check below turns into
			// ".".
			sourcePath = backupFile.getParent();

		}

		if (sourcePath == null) {

			sourcePath = ".";

		}

		// For example, "/backups/config/" becomes "backups/config".
		if (awsCredentials.getAwsFolderName() != null) {

			// strip leading and trailing slashes from the folder name
			awsCredentials.setAwsFolderName(awsCredentials.getAwsFolderName().replaceAll("^\\/|\\/$", Constants.EMPTYSPACE));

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

			// Only AmazonClientException and InterruptedException are caught here, and both are
			// only logged; CloudStorageObjectAccessException from the client reaches the caller,
			// unlike in restore.
			LOGGER.error(e.getMessage());

		}

		return status;

	}
}
