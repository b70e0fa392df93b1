/*
 * Thin facade over AWSS3Client that creates a new client for every call. It reads the bucket's
 * tags into a list or a map, uploads files, fetches release notes and deletes an object. Upload
 * failures become false and release-notes failures become null after logging, while tag reads and
 * deletes let CloudStorageObjectAccessException propagate. Two helpers first write their content
 * to a file under a fixed /tmp folder, then upload it with that same folder as the source path.
 */
package com.zallador.apigateway.cloud.aws.s3;

import com.amazonaws.AmazonClientException;
import com.amazonaws.services.s3.model.Tag;
import com.google.gson.Gson;
import com.zallador.apigateway.cloud.aws.s3.model.AwsCredentials;
import com.zallador.apigateway.cloud.aws.s3.utils.AWSS3Client;
import com.zallador.apigateway.cloud.fixmanagement.model.FixManagementMessage;
import com.zallador.apigateway.cloud.fixmanagement.model.ReleaseNotes;
import com.zallador.apigateway.cloud.storage.exception.CloudStorageObjectAccessException;
import com.zallador.apigateway.cloud.utils.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * A service class to get tags from S3 bucket and create object.
 *
 */
public class S3Manager{

	private static final Logger LOGGER = Logger.getLogger(S3Manager.class.getName());

	/**
	 * Tag keys are compared ignoring case, and the value of each matching tag is collected in
	 * order; the list is empty when there is no match or the tags are null.
	 */
	public List<String> getValueByTagName(AwsCredentials sagCredentials, String tagName)
			throws CloudStorageObjectAccessException {
		LOGGER.info("Getting tags.... ");
		List<String> value = new ArrayList<String>();
		List<Tag> tags = new AWSS3Client().getS3Tags(sagCredentials);
		if (tags != null) {
			for (Tag tag : tags) {
				LOGGER.info("reading tags one by one... ");
				if (tag.getKey().equalsIgnoreCase(tagName)) {
					value.add(tag.getValue());
				}
			}

		}

		return (value);

	}

	/**
	 * Keyed by the exact tag key; if a key repeats, the later tag's value overwrites the earlier
	 * one.
	 */
	public Map<String, String> getValuesByTagNames(AwsCredentials sagCredentials)
			throws CloudStorageObjectAccessException {
		LOGGER.info("Getting the tag based on the given tag.... ");
		Map<String, String> values = new HashMap<String, String>();
		List<Tag> tags = new AWSS3Client().getS3Tags(sagCredentials);
		if (tags != null) {
			LOGGER.info("Tags are not empty... ");

			for (Tag tag : tags) {
				values.put(tag.getKey(), tag.getValue());
			}

		

		}
		return values;

	}

	/**
	 * Failures are logged, not rethrown; the answer is false when the upload failed.
	 */
	public boolean uploadObjectsToBucket(AwsCredentials sagCredentials, List<File> files, String sourcePath){
		try {
			LOGGER.info("Uploading objects to bucket... ");
			new AWSS3Client().uploadObjectsToBucket(sagCredentials, files, sourcePath);
			return true;
		} catch (com.amazonaws.AmazonClientException |  CloudStorageObjectAccessException | InterruptedException e) {
			LOGGER.error("Unable to upload object to S3" + e);
			return false;
		}

	}

	/**
	 * Wraps the single file in a list so it goes through the same upload and failure handling.
	 */
	public boolean uploadObjectToBucket(AwsCredentials sagCredentials, File file, String sourcePath){
		List<File> files = new ArrayList<File>();
		files.add(file);
		return uploadObjectsToBucket(sagCredentials, files, sourcePath);
	}

	/**
	 * Returns null when the client throws; the exception is logged and its stack trace is printed.
	 */
	public ReleaseNotes getReleaseNotes(AwsCredentials sagCredentials) {
		LOGGER.info("Getting the release notes... ");
		try {
			return new AWSS3Client().getReleaseNotes(sagCredentials);
		} catch (final CloudStorageObjectAccessException e) {
			LOGGER.info("Exception occured" + e.getMessage());
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * The message is stored as JSON under /tmp/fm/requested/ and then uploaded. The method
	 * returns false when the upload fails.
	 */
	public boolean scheduledOperation(AwsCredentials sagCredentials,FixManagementMessage fixManagementMessage) {
		LOGGER.info("Scheduling the upgrade.....");
		// The message is serialised to JSON with Gson's default settings.
		String fileContent = new Gson().toJson(fixManagementMessage);
		String filePath = FileUtils.saveInTemporaryLocation(fileContent, "/tmp/fm/requested/");
		// The source path is the same folder the file was written to.
		return uploadObjectToBucket(sagCredentials, new File(filePath), "/tmp/fm/requested/");
	}
	
	public boolean uploadSanityReport(AwsCredentials sagCredentials,String sanityReport) {
		LOGGER.info("Uploading sanity report");
		// Returns false when the upload fails.
		String filePath = FileUtils.saveInTemporaryLocation(sanityReport, "/tmp/sanity/");
		return uploadObjectToBucket(sagCredentials, new File(filePath), "/tmp/sanity/");
	}
	
	/**
	 * Same effect as deleteOldObject; the client decides from the credentials which object is
	 * removed.
	 */
	public void deleteScheduledOperation(AwsCredentials sagCredentials) throws CloudStorageObjectAccessException {
		deleteOldObject(sagCredentials);
	}
	
	public void deleteOldObject(AwsCredentials sagCredentials) throws CloudStorageObjectAccessException {
		new AWSS3Client().deleteOldObject(sagCredentials);
	}

}
