/*
 * Holds shared string constants for the cloud backup utility: request parameter names,
 * configuration file keys, accepted type values, default locations and the usage text. The
 * configuration keys are looked up in the key=value file that the backup and restore manager
 * parses with CNFDELIMITER.
 */
package com.zallador.apigateway.utility.cloud.base;

/**
 * This class is used to store all the constants.
 *
 */
public class Constants {
    
    /**
     * Separator between key and value on each configuration line, passed to the file reader when
     * credentials are loaded.
     */
    public static final String CNFDELIMITER = "=";
    public static final String DOT = ".";
    /**
     * Relative path, so it resolves against the working directory; restore uses it when the
     * request gives no download folder.
     */
    public static final String DOWNLOADLOCATION="./cloud/bin";
    public static final String EMPTYSPACE ="";
    /**
     * Declared as Object, yet it still works as a lookup key because Map.get accepts any Object
     * and matches it by equals against the stored String keys.
     */
    public static final Object KEYWORD_ACCESS_KEY = "access_key";
    public static final String KEYWORD_BACKUP = "backup";
    public static final String KEYWORD_BUCKET = "bucket";
    /**
     * Its value in the configuration is the bucket folder for type "config"; KEYWORD_PACKAGE plays
     * the same role for type "package".
     */
    public static final String KEYWORD_CONFIG = "apigw_config_backup_path";
    public static final Object KEYWORD_PACKAGE = "apigw_packages_backup_path";
    public static final String KEYWORD_REGION = "region";
    public static final String KEYWORD_RESTORE = "restore";
    public static final Object KEYWORD_SECRET_KEY = "secret_key";
    public static final String PARAMS_DOWNLOADFOLDER = "downloadFolder";
    public static final String PARAMS_OPERATION = "operation";
    public static final String PARAMS_S3CONFIGFILE = "s3ConfigurationFile";
    public static final String PARAMS_SOURCE = "source";
    public static final String PARAMS_TYPE = "type";
    public static final String SLASH = "/";
    public static final String SUCCESS = "Success";
    /**
     * Matched against the lowercased request type in a switch, so "CONFIG" also matches; case
     * labels require these to be compile-time String constants.
     */
    public static final String TYPE_CONFIG = "config";
    public static final String TYPE_PACKAGE = "package";
    public static final String AUDIT_LOG_LOCATIONS = "/var/apigw/cloud-provisioning/auditlogs/";

    public static final String USAGE = "\nUsage: \n\t This utility is used to backup (or restore) the content to (or from) a cloud storage bucket\n" 
                                + "Example Syntax: \n"
                                + "\tBackup: java -Doperation=backup -Ds3ConfigurationFile=/home/centos/test.cnf -Dsource=/home/centos/test.txt -Dtype=package -jar /opt/cloudbackuputil/aws-s3-utils.jar \n"
                                + "\tRestore: java -Doperation=restore -Ds3ConfigurationFile=/home/centos/test.cnf -Dsource=test.txt -DdownloadFolder=/cin -Dtype=package -jar /opt/cloudbackuputil/aws-s3-utils.jar  \n"
                                + "Where: \n"
                                + "parameter -Doperation: Type of data transfer. Accepted values are backup / restore\n"
                                + "parameter -Ds3ConfigurationFile: Configuration file path. for example /AwsS3Integration/src/gateway-s3-repo.cnf\n"
                                + "parameter -Dsource: File(or Folder) to backup (or restore). In case of backup, the file path could be either the folder name /AwsS3Integration/src/ or /AwsS3Integration/src/gateway-s3-repo.cnf. In case of download, just give the file name ex: gateway-s3-repo.cnf\n"
                                + "parameter -Dtype: Type of backup (or restore). Accepted values are config / package\n"
                                + "parameter -DdownloadFolder: Download folder. Specify where the content should be downloaded. If not specified, the default folder would be cli/bin/";
}
