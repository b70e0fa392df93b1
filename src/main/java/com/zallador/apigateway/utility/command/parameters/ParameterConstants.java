/*
 * Defines the names, help descriptions, default values and value templates for the command-line
 * parameters of the backup, restore and package tools. Each parameter is one group whose related
 * constants share a prefix, with _DESC, _DEF_VAL and _VAL_TMPLT suffixes. Interface fields are
 * implicitly public static final. The name strings, each starting with '-', are the exact tokens
 * the parser matches. Templates appear after the name in the usage syntax line, and non-empty
 * defaults are printed as "Default Value:" lines.
 */
package com.zallador.apigateway.utility.command.parameters;

public interface ParameterConstants
{	
	public String PARAM_PKGTMPLT = "-packagesTemplate";
	public String PARAM_PKGTMPLT_DESC = "Specify the path to the file containing the list of "
			+ "custom packages to be backed up, one package name in each line.";
	/**
	 * A relative path, resolved by whatever code opens the file.
	 */
	public String PARAM_PKGTMPLT_DEF_VAL = "conf/tenant-backup-packages.txt";
	public String PARAM_PKGTMPLT_VAL_TMPLT = "<file_path_to_packages_template>";

	public String PARAM_S3CONFIGFILE = "-s3ConfigurationFile";
	public String PARAM_S3CONFIGFILE_DESC = "The AWS S3 location as backup destination."
			+ " Use this option only if you want to backup to S3 location.";
	public String PARAM_S3CONFIGFILE_VAL_TMPLT = "<file_path_to_s3_configuration_file>";
	
	public String PARAM_BKPDESTDIR = "-backupDestinationDirectory";
	public String PARAM_BKPDESTDIR_DESC = "Backup destination directory."
			+ " Use this option only if you want to backup in local instance or NFS itself.";
	public String PARAM_BKPDESTDIR_VAL_TMPLT = "<directory_path_to_store_backup_file>";
	
	public String PARAM_ENVT = "-environment";
	public String PARAM_ENVT_VAL_ON_PREMISE = "ON-PREMISE";
	public String PARAM_ENVT_VAL_CLOUD = "CLOUD";
	public String PARAM_ENVT_VALID_VALUES = "Valid Values are '" + PARAM_ENVT_VAL_ON_PREMISE + "' or '" + PARAM_ENVT_VAL_CLOUD + "'";
	/**
	 * Spells out the same valid-values text as PARAM_ENVT_VALID_VALUES instead of reusing it, so
	 * an edit to one must be copied to the other.
	 */
	public String PARAM_ENVT_DESC = "Indicates the type of environment of API Gateway - On Premise or Cloud."
			+ " Valid Values are '" + PARAM_ENVT_VAL_ON_PREMISE + "' or '" + PARAM_ENVT_VAL_CLOUD + "'";
	/**
	 * Refers to the on-premise constant, so the default follows any change to that value.
	 */
	public String PARAM_ENVT_DEF_VAL = PARAM_ENVT_VAL_ON_PREMISE;
	public String PARAM_ENVT_VAL_TMPLT = "<type_of_environment>";
	
	/**
	 * Only a name and description are defined here and for the help flag, as suits a parameter
	 * built with hasNoValue true, whose template the printer never shows.
	 */
	public String PARAM_SKPDATARSTR = "-skipDataRestore";
	public String PARAM_SKPDATARSTR_DESC = "If this parameter is specified, it skips the restore of the EventDataStore "
			+ "(Elastic Search) data during the restoration process.";
	
	public String PARAM_HELP = "-help";
	public String PARAM_HELP_DESC = "Prints the usage of this command.";
	
	public String PARAM_BKPFILENAME = "-backupFileName";
	public String PARAM_BKPFILENAME_DESC = "Specify a name for creating the backup file. The name need not contain any file extensions and it MUST NOT "
			+ "contain any spaces.";
	public String PARAM_BKPFILENAME_VAL_TMPLT = "<backup_file_name_without_spaces>";
	/**
	 * The backup file name has two defaults, one per flow, and the code building the definition
	 * chooses which one to pass.
	 */
	public String PARAM_BKPFILENAME_UPGRD_DEF_VAL = "apigw_upgrade_backup";
	public String PARAM_BKPFILENAME_DR_DEF_VAL = "apigw_disaster_recovery_backup";

	public String PARAM_BKPTMPLT = "-backupTemplate";
	public String PARAM_BKPTMPLT_DESC = "Specify the path to the file containing the list of files/folders to backup, one "
			+ "file/folder specified in each line. The paths specified in the file must be relative to the Software AG root "
			+ "installation folder <SAGInstallDir>";
	public String PARAM_BKPTMPLT_DEF_VAL = "conf/tenant-backup-template.txt";
	/**
	 * The same two-flow choice applies to the backup template default.
	 */
	public String PARAM_BKPTMPLT_UPGRD_DEF_VAL = "conf/upgrade-backup-template.txt";
	public String PARAM_BKPTMPLT_VAL_TMPLT = "<file_path_to_backup_template>";
	
	public String PARAM_TENANTNAME = "-tenantName";
	public String PARAM_TENANTNAME_DESC = "The name of the tenant (API Gateway instance) which is being backed up.";
	public String PARAM_TENANTNAME_DEF_VAL = "default";
	public String PARAM_TENANTNAME_VAL_TMPLT  = "<api_gateway_instance_name>";
	
	public String PARAM_FILESTOSKIP = "-filesToSkip";
	public String PARAM_FILESTOSKIP_DESC = "Specify the path to the file containing the list of files/folders which are to be skipped from being restored "
			+ "during the restore process, one file/folder specified in each line.";
	public String PARAM_FILESTOSKIP_DEF_VAL = "conf/skip-files.txt";
	public String PARAM_FILESTOSKIP_VAL_TMPLT = "<file_path_to_files_to_skip>";
	
	/**
	 * Only the name is defined; it has no description, default or template here.
	 */
	public String PARAM_PKG_NAME = "-pkgName";
	public String PARAM_PKG_PATH = "-pkgPath";
	public String PARAM_PKG_PATH_DESC = "Specify the package zip file path.";
	/**
	 * An empty default makes the printer skip the "Default Value:" line.
	 */
	public String PARAM_PKG_PATH_DEF_VAL = "";
	public String PARAM_PKG_PATH_VAL_TMPLT = "<package_file_path>";
	
	public String PARAM_USERNAME = "-user";
	public String PARAM_USERNAME_DESC = "Specify the username to be used to communicate to IS.";
	public String PARAM_USERNAME_DEF_VAL = "";
	public String PARAM_USERNAME_VAL_TMPLT  = "<api_gateway_administrative_user>";
	
	/**
	 * The password is taken as the plain token after "-pwd" on the command line.
	 */
	public String PARAM_PASSWORD = "-pwd";
	public String PARAM_PASSWORD_DESC = "Specify the password for the corresponding username.";
	public String PARAM_PASSWORD_DEF_VAL = "";
	public String PARAM_PASSWORD_VAL_TMPLT  = "<api_gateway_administrative_user_password>";
	
	public String PARAM_HOST = "-host";
	public String PARAM_HOST_DESC = "Specify the host name of the IS.";
	public String PARAM_HOST_DEF_VAL = "localhost";
	public String PARAM_HOST_VAL_TMPLT  = "<api_gateway_hostname>";
	
	public String PARAM_PORT = "-port";
	public String PARAM_PORT_DESC = "Specify the port exposed in IS.";
	/**
	 * This is descriptive text rather than a number. It is only printed in the help and is never
	 * stored as a parsed value.
	 */
	public String PARAM_PORT_DEF_VAL = "Based on the protocol 80 or 443";
	public String PARAM_PORT_VAL_TMPLT  = "<api_gateway_port>";
	
	public String PARAM_ACTION = "-action";
	public String PARAM_ACTION_DESC = "Specify the action to be performed.";
	public String PARAM_ACTION_DEF_VAL = "install";
	public String PARAM_ACTION_VAL_TMPLT  = "<action_to_be_performed>";
	
	public String PARAM_PROTOCOL = "-protocol";
	public String PARAM_PROTOCOL_DESC = "Specify the protocol to communicate IS.";
	public String PARAM_PROTOCOL_DEF_VAL = "http";
	public String PARAM_PROTOCOL_VAL_TMPLT  = "<transport_protocol>";
}
