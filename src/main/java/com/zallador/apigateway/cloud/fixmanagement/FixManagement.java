/*
 * Shared base for fix-management implementations that read release information from an S3 bucket
 * whose name, region and optional keys come from FixManagementConstants. getReadmeFile first calls
 * getTagValue to learn the release-note file name from a tag on a version object. It then fetches
 * that file through S3Manager from the folder named after the requested version and strips a
 * folder prefix from the returned name. isLatestVersion compares a version string with the
 * configured current version by splitting each into major and minor numbers. Each call builds its
 * own S3Manager and AwsCredentials, so no state is shared between calls.
 */
package com.zallador.apigateway.cloud.fixmanagement;

import com.amazonaws.regions.Regions;
import com.zallador.apigateway.cloud.aws.s3.S3Manager;
import com.zallador.apigateway.cloud.aws.s3.model.AwsCredentials;
import com.zallador.apigateway.cloud.fixmanagement.model.ReleaseNotes;
import com.zallador.apigateway.cloud.storage.exception.CloudStorageObjectAccessException;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;

import java.util.List;

public abstract class FixManagement implements IFixManagement{

	private static final PGLoggingResources LOGGER = new PGLoggingResources(FixManagement.class,
			ILoggerProvider.LoggingFacility.CONFIGURATION);

	/**
	 * Returns true only when latestVersion is strictly newer: either a higher major number, or the
	 * same major number with a higher minor number. Equal and older versions give false. If either
	 * string fails to parse, the error is logged and false is returned, so an unreadable version
	 * never counts as an update.
	 */
	protected boolean isLatestVersion(String latestVersion) {
		String currentVersion = FixManagementConstants.CURRENT_VERSION_NUMBER;
		try {
			int latestMajorVersion = getMajorVersion(latestVersion);
			int currentMajorVersion = getMajorVersion(currentVersion);
			if (latestMajorVersion > currentMajorVersion) {
				return true;
			} else if (latestMajorVersion == currentMajorVersion) {
				int latestMinorVersion = getMinorVersion(latestVersion);
				int currentMinorVersion = getMinorVersion(currentVersion);
				if (latestMinorVersion > currentMinorVersion) {
					return true;
				} else {
					return false;
				}
			}
			return false;
		} catch (NumberFormatException e) {
			LOGGER.logger().error("Unable to parse the latest version...");
			LOGGER.logger().error("Latest version retrieved from the S3 is " + latestVersion);
			LOGGER.logger().error("Current Version Got from the property file is " + FixManagementConstants.CURRENT_VERSION_NUMBER);
			return false;
		}
	}
	@Override
	public ReleaseNotes getReadmeFile(String version) {
		LOGGER.logger().infoString("Getting Release notes");

		S3Manager s3Manager = new S3Manager();
		AwsCredentials sagCredentials = new AwsCredentials();
		sagCredentials.setAwsBucketName(FixManagementConstants.BUILD_SOURCE_S3_BUCKET);
		sagCredentials.setAwsBucketRegion(Regions.fromName(FixManagementConstants.S3_BUCKET_REGION));
		// Keys are set only when both are configured; otherwise they stay null in the credentials,
		// the same rule setConfiguredKeys applies.
		if (FixManagementConstants.S3_BUCKET_ACCESS_KEY != null
				&& FixManagementConstants.S3_BUCKET_SECRET_KEY != null) {
			LOGGER.logger().infoString("S3 bucket Access and secret key present");
			sagCredentials.setAwsAccessKey(FixManagementConstants.S3_BUCKET_ACCESS_KEY);
			sagCredentials.setAwsSecretKey(FixManagementConstants.S3_BUCKET_SECRET_KEY);
		}
		
		// The file name is the first value of the release_note_file_name tag. A null or empty
		// list, or an empty first value, falls back to the fixed readme name.
		List<String> releaseNoteFileNames = getTagValue("release_note_file_name");
		String releaseNoteFileName = (releaseNoteFileNames == null || releaseNoteFileNames.isEmpty()) ? null
				: releaseNoteFileNames.get(0);
		if(releaseNoteFileName == null || releaseNoteFileName.isEmpty()) {
			releaseNoteFileName = "YAIC_Fix_readme.txt";
		}
		sagCredentials.setAwsObjectName(releaseNoteFileName);
		// The requested version becomes the folder inside the bucket that the release-note object
		// is read from.
		sagCredentials.setAwsFolderName(version);
		ReleaseNotes releaseNotes = s3Manager.getReleaseNotes(sagCredentials);
		
		if(releaseNotes != null && releaseNotes.getFileName() != null && !releaseNotes.getFileName().isEmpty()) {
			// A name such as "v1/readme.txt" splits into two parts and keeps "readme.txt". A name
			// without a slash is kept whole, and a name with two or more slashes keeps only its
			// first part.
			String [] fileFolderName = releaseNotes.getFileName().split("/");
			String filename = (fileFolderName.length == 2) ?  fileFolderName[1] : fileFolderName[0];
			releaseNotes.setFileName(filename);
		}
		
		return releaseNotes;
	}

	/**
	 * Returns the values of the given tag on the version object in the build-source bucket, or
	 * null when S3Manager throws CloudStorageObjectAccessException. Callers must handle both a
	 * null and an empty list.
	 */
	protected List<String> getTagValue(String tagName) {
		LOGGER.logger().info("Getting latest version");
		List<String> tags = null;
		S3Manager s3Manager = new S3Manager();
		AwsCredentials sagCredentials = new AwsCredentials();
		LOGGER.logger().info("Latest version is received from the bucket " + FixManagementConstants.BUILD_SOURCE_S3_BUCKET);
		sagCredentials.setAwsBucketName(FixManagementConstants.BUILD_SOURCE_S3_BUCKET);
		sagCredentials.setAwsBucketRegion(Regions.fromName(FixManagementConstants.S3_BUCKET_REGION));
		setConfiguredKeys(sagCredentials);
		
		String latestReleaseNoteVersionObject = FixManagementConstants.RELEASE_NOTES_VERSION_OBJECT;
		// An unset or empty object name in the properties falls back to latestReleaseVersion.
		if(latestReleaseNoteVersionObject == null || latestReleaseNoteVersionObject.isEmpty()) {
			latestReleaseNoteVersionObject = "latestReleaseVersion";
		}
		sagCredentials.setAwsObjectName(latestReleaseNoteVersionObject);
		try {
			tags = s3Manager.getValueByTagName(sagCredentials, tagName);
		} catch (CloudStorageObjectAccessException e) {
			LOGGER.logger().error("Unable to get the latest version number " + e.getMessage());
		}
		return tags;
	}

	/**
	 * Sets the configured S3 access and secret keys on the credentials, only when both are set.
	 */
	protected static void setConfiguredKeys(AwsCredentials credentials) {
		if (FixManagementConstants.S3_BUCKET_ACCESS_KEY != null
				&& FixManagementConstants.S3_BUCKET_SECRET_KEY != null) {
			credentials.setAwsAccessKey(FixManagementConstants.S3_BUCKET_ACCESS_KEY);
			credentials.setAwsSecretKey(FixManagementConstants.S3_BUCKET_SECRET_KEY);
		}
	}
	
	/**
	 * The major number is the first four characters when the fifth character is '0', and the first
	 * five otherwise. For "123406" the fifth character is '0', so the major number is 1234; for
	 * "123456" it is 12345.
	 */
	private int getMajorVersion(String version) {
		if (version.charAt(4) == '0') {
			return Integer.parseInt(version.substring(0, 4));
		} else {
			return Integer.parseInt(version.substring(0, 5));
		}
	}

	/**
	 * The minor number is everything from the sixth character on, whatever length the major number
	 * had. "123406" and "123456" both give 6, so the '0' in the first case belongs to neither
	 * part.
	 */
	private int getMinorVersion(String version) {
		return Integer.parseInt(version.substring(5));
	}

}
