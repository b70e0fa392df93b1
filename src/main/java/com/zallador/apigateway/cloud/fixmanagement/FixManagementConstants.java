/*
 * Loads apigcloud.properties once, from the directory returned by
 * SystemInfo.getISProfileInstallationRoot(), when the class is first used. It exposes the file's
 * entries as string constants alongside fixed values such as platform names, temporary folders and
 * TMS endpoint paths. Other classes read these fields directly, so every property-backed value
 * stays fixed for the life of the class.
 */
package com.zallador.apigateway.cloud.fixmanagement;

import com.zallador.apigateway.core.utils.SystemInfo;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.Properties;

public class FixManagementConstants {

	/**
	 * private specifier to prevent instantiation
	 */
	private FixManagementConstants() {
		// Throwing here blocks instantiation even through reflection, since the class only holds
		// static values.
		throw new IllegalStateException("Constants class");
	}
	private static final String CLOUD_PROP_FILE = "packages/WmAPIGateway/config/resources/cloud/apigcloud.properties";
	static Path cloudPropFilePath = Paths.get(SystemInfo.getISProfileInstallationRoot(), CLOUD_PROP_FILE);
	private static Properties cloudProps = new Properties();
	
	static {
		// This block must stay above the property-backed constants because static initializers run
		// in source order; placed below them, every constant would read an empty Properties
		// object. If the file cannot be read, the stack trace is printed and the properties stay
		// empty, so every constant read from them is null.
		try (InputStream in = Files.newInputStream(cloudPropFilePath, StandardOpenOption.READ)) {
			cloudProps.load(in);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}	
	public static final String PREVIOUS_VERSION_NUMBER = cloudProps.getProperty("previous_version_number");
	public static final String FIX_MANAGEMENT_S3_BUCKET = cloudProps.getProperty("fix_management_s3_bucket");
	public static final String BUILD_SOURCE_S3_BUCKET = cloudProps.getProperty("build_source_s3_bucket");
	public static final String S3_BUCKET_REGION = cloudProps.getProperty("s3_bucket_region");
	/**
	 * Null when the property is missing; callers set the keys only when both this key and the
	 * secret key are non-null.
	 */
	public static final String S3_BUCKET_ACCESS_KEY = cloudProps.getProperty("s3_bucket_access_key");
	public static final String S3_BUCKET_SECRET_KEY = cloudProps.getProperty("s3_bucket_secret_key");
	/**
	 * Reads the same property key as FIX_MANAGEMENT_S3_BUCKET, so both constants hold the same
	 * bucket name.
	 */
	public static final String SANITY_MANAGEMENT_S3_BUCKET = cloudProps.getProperty("fix_management_s3_bucket");
	public static final String S3_BUCKET_FOLDER_NAME = cloudProps.getProperty("s3_bucket_folder_name");
	public static final String S3_BUCKET_OBJECT_NAME = cloudProps.getProperty("s3_bucket_object_name");
	public static final String SUBDOMAIN = cloudProps.getProperty("tenantId");
	public static final String RELEASE_NOTES_FILE_NAME = cloudProps.getProperty("release_notes_file_name");
	public static final String RELEASE_NOTES_VERSION_OBJECT  = cloudProps.getProperty("s3_latest_release_note_version_object");
	public static final String LATEST_VERSION_TAG = cloudProps.getProperty("s3_latest_version_tag");
	/**
	 * FixManagementFactory compares this and the next value against CLOUD_PLATFORM to choose the
	 * Kubernetes implementation.
	 */
	public static final String PROP_VAL_K8S_ON_AWS = "K8SRunsOnAWS";
	public static final String PROP_VAL_K8S_ON_AZURE = "K8SRunsOnAZURE";
	public static final String REQUESTED = cloudProps.getProperty("fix_management_inbound_folder_name");
	public static final String FIX_MANAGEMENT_TEMPORARY_LOCATION = "/tmp/fm/requested/";
	public static final String SANITY_MANAGEMENT_TEMPORARY_LOCATION = "/tmp/sanity/";
	// GW TMS Constants
	public static final String TMS_FETCH_TENANT = "/tms/v1/tenants/";
	/**
	 * Ends in an open tenantName query parameter, so callers append the tenant name to it.
	 */
	public static final String TMS_GET_LATEST_VERSIONS = "/tms/v2/release/latest?tenantName=";
	public static final String TMS_GET_MAJOR_VERSIONS = "/tms/v2/release/all?tenantName=";
	/**
	 * The same path as TMS_FETCH_TENANT.
	 */
	public static final String TMS_GET_CONTRACT_INFO = "/tms/v1/tenants/";
	public static final String TMS_UPGRADE_SCHEDULE = "/tms/v1/release/upgradeschedule";
	public static final String TMS_UPGRADE_SCHEDULED = "/tms/v1/release/upgrade/scheduled";
	/**
	 * FixManagement.isLatestVersion compares this value against the latest version found in S3.
	 */
	public static final String CURRENT_VERSION_NUMBER = cloudProps.getProperty("version_number");

	public static final String CLOUD_PLATFORM = cloudProps.getProperty("cloud_platform");
	public static final String GW_TMS_ENDPOINT = cloudProps.getProperty("gwtms_endpoint");
	public static final String GW_TMS_BASE64_AUTH_TOKEN = cloudProps.getProperty("gwtms_authtoken");
	

}
