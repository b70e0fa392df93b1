/*
 * Holds the shared string constants for a command-line tool that backs up content to, or restores
 * it from, a cloud storage bucket. They cover the keys looked up in the key/value config file, the
 * accepted operation and type keywords, the names of the -D system properties, the default
 * download folder and the usage text.
 */
package com.zallador.apigateway.cloud;

public class Constants {
	/**
	 * Separator handed to FileReader.readDelimitedFile when the config file is parsed into a
	 * key/value map.
	 */
	public static final String CNFDELIMITER = "=";
	public static final String SLASH = "/";
	public static final String EMPTYSPACE = "";
	public static final String DOT = ".";
	public static final String SUCCESS = "Success";
	public static final String KEYWORD_BUCKET = "bucket";
	/**
	 * Typed as Object, which Map.get accepts, so the lookup still matches the string key in the
	 * parsed config map.
	 */
	public static final Object KEYWORD_ACCESS_KEY = "access_key";
	public static final Object KEYWORD_SECRET_KEY = "secret_key";
	public static final String KEYWORD_REGION = "region";
	/**
	 * Config key whose value is the bucket folder used when the type is config.
	 */
	public static final String KEYWORD_CONFIG = "apigw_config_backup_path";
	/**
	 * Config key whose value is the bucket folder used when the type is package.
	 */
	public static final Object KEYWORD_PACKAGE = "apigw_packages_backup_path";
	/**
	 * Compared against the lowercased -Dtype value, so these must stay lowercase for a match.
	 */
	public static final String TYPE_CONFIG = "config";
	public static final String TYPE_PACKAGE = "package";
	public static final String KEYWORD_BACKUP = "backup";
	public static final String KEYWORD_RESTORE = "restore";
	/**
	 * Used by restore when no download folder is given or it is empty.
	 */
	public static final String DOWNLOADLOCATION ="./cloud/bin";
	public static final String USAGE = "\nUsage: "
			+ "\n\t This utility is used to backup (or restore) the content to (or from) a cloud storage bucket"
			+ "\nExample Syntax: "
			+ "\n\tBackup: java -Doperation=backup -Ds3ConfigurationFile=/home/centos/test.cnf -Dsource=/home/centos/test.txt -Dtype=package -jar /opt/cloudbackuputil/aws-s3-utils.jar "
			+ "\n\tRestore: java -Doperation=restore -Ds3ConfigurationFile=/home/centos/test.cnf -Dsource=test.txt -DdownloadFolder=/cin -Dtype=package -jar /opt/cloudbackuputil/aws-s3-utils.jar "
			+ " \nWhere: "
			+ "\nparameter -Doperation: Type of data transfer. Accepted values are backup / restore"
			+ "\nparameter -Ds3ConfigurationFile: Configuration file path. for example /AwsS3Integration/src/gateway-s3-repo.cnf"
			+ "\nparameter -Dsource: File(or Folder) to backup (or restore). In case of backup, the file path could be either the folder name /AwsS3Integration/src/ or /AwsS3Integration/src/gateway-s3-repo.cnf. In case of download, just give the file name ex: gateway-s3-repo.cnf"
			+ "\nparameter -Dtype: Type of backup (or restore). Accepted values are config / package"
			+ "\nparameter -DdownloadFolder: Download folder. Specify where the content should be downloaded. If not specified, the default folder would be cli/bin/";
	/**
	 * Names of the system properties described in USAGE.
	 */
	public static final String PARAMS_OPERATION="operation";
	public static final String PARAMS_S3CONFIGFILE="s3ConfigurationFile";
	public static final String PARAMS_SOURCE="source";
	public static final String PARAMS_TYPE="type";
	public static final String PARAMS_DOWNLOADFOLDER="downloadFolder";
}
