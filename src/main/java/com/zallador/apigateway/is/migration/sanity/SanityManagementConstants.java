/*
 * Loads the cloud properties file under the installation root once, when the class is initialized.
 * Its values are exposed as constants alongside the fixed JSON key names used in sanity snapshots.
 */
package com.zallador.apigateway.is.migration.sanity;

import com.zallador.apigateway.core.utils.SystemInfo;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.Properties;

public class SanityManagementConstants {

    private static final String CLOUD_PROP_FILE = "packages/WmAPIGateway/config/resources/cloud/apigcloud.properties";

    SanityManagementConstants() {
    }

    /**
     * Static fields are initialized in textual order. This path and the empty Properties must
     * therefore be declared before the static block, and the block must run before the
     * property-backed constants below read cloudProps.
     */
    static Path cloudPropFilePath = Paths.get(SystemInfo.getISProfileInstallationRoot(), CLOUD_PROP_FILE);

    private static Properties cloudProps = new Properties();

    static {
        try (InputStream in = Files.newInputStream(cloudPropFilePath, StandardOpenOption.READ)) {
            cloudProps.load(in);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static final String PROP_VAL_K8S_ON_AWS = "K8SRunsOnAWS";
    public static final String PROP_VAL_K8S_ON_AZURE = "K8SRunsOnAZURE";
    public static final String CLOUD_PLATFORM = cloudProps.getProperty("cloud_platform");

    /**
     * These literals are compile-time constants, so using them does not trigger the file load;
     * only the property-backed fields do.
     */
    public static final String APIS = "apis";
    public static final String APPLICATION_IDS = "applicationIDs";

    public static final String API_ID = "apiID";
    public static final String IS_ACTIVE = "isActive";
    public static final String IS_PUBLISHED_TO_PORTAL = "isPublishedToPortal";
    public static final String ASSOCIATED_APP_IDS = "associatedAppIDS";
    public static final String ACTIVATED_URLS = "activatedURLs";

    public static final String SANITY_MANAGEMENT_S3_BUCKET = cloudProps.getProperty("fix_management_s3_bucket");
    public static final String S3_BUCKET_REGION = cloudProps.getProperty("s3_bucket_region");
    public static final String S3_BUCKET_ACCESS_KEY = cloudProps.getProperty("s3_bucket_access_key");
    public static final String S3_BUCKET_SECRET_KEY = cloudProps.getProperty("s3_bucket_secret_key");
    public static final String S3_BUCKET_FOLDER_NAME = cloudProps.getProperty("s3_bucket_folder_name");
    public static final String S3_BUCKET_OBJECT_NAME = cloudProps.getProperty("s3_bucket_object_name");

    public static final String BLOB_ACCOUNT_NAME = cloudProps.getProperty("blob_account_name");
    public static final String BLOB_ACCOUNT_KEY = cloudProps.getProperty("blob_account_key");
    public static final String BLOB_CONTAINER_NAME = cloudProps.getProperty("blob_container_name");

    public static final String SUBDOMAIN = cloudProps.getProperty("tenantId");
}
