package com.zallador.apigateway.utility.command;

import org.apache.log4j.EnhancedPatternLayout;
import org.apache.log4j.Layout;

/**
 * This interface contains all the constants or configuration reference points for the command line
 * utility.
 */
public interface CommandLineUtilityConstants {

	/** Command Execution Directory (automatically set via shell script as "CURR_DIR") */
	String CMD_EXEC_DIR = "CURR_DIR";

	/** Metadata file name */
	String METADATA_FILE = "metadata.txt";

	/** Instance name from the metadata file */
	String APIGW_INSTANCE_NAME = "apigateway-instance-name=";

	/** API Gateway version from the metadata file */
	String APIGW_VERSION = "apigateway-version=";

	/** Path for Integration Server instances folder relative to SAG installation root directory */
	String IS_INSTANCES = "IntegrationServer/instances";

	/** Path for Gateway Core Configuration file relative to instance folder. */
	String GTW_CORE_CONFIG_FILE_PATH = "config/resources/beans/gateway-core.xml";

	/**
	 * Name of the file that contains details for the status of API-Gateway Packages. Relative path
	 * is to be taken as {@link #IS_INSTANCES} and appending the instance name and appropriate path
	 * under it.
	 */
	String PKG_MANIFEST_FILE = "manifest.v3";

	/** Elasticsearch config file path relative to {@link #IS_INSTANCES} folder. */
	String ES_CONFIG_FILE_PATH = "/config/elasticsearch.yml";

	/** Config key for fetching the repository location of Elasticsearch (Path for snapshots). */
	String ES_CONFIG_PATH_REPO = "path.repo";

	/** Config key for fetching the search guard specific configurations of Elasticsearch. */
	String ES_CONFIG_SEARCH_GUARD = "searchguard.";

	/** XPath for tenant id attribute in API-Gateway EDS backup script. */
	String EDS_TENANT_ID_XPATH =
			"/beans/bean[@id=\"tenantInfoProvider\"]/property[@name=\"tenantId\"]/@value";

	/** XPath for fetching "version" of API-Gateway instance from the manifest file. */
	String BASE_VERSION_XPATH = "/Values/value[@name=\"version\"]";

	/** XPath for fetching the "fix version" of the last fix which was applied for this instance. */
	String FIX_VERSION_XPATH = "/Values/array[@name=\"patch_history\"]/record/value[@name=\"version\"]";

	/** Path "profiles" for Integration Server */
	String PATH_PROFILES = "profiles";

	/** Path "IS_" for Integration Server */
	String PATH_IS = "IS_";

	/** Path "bin" for Integration Server */
	String PATH_BIN = "bin";

	/** [Command] "restart" */
	String CMD_RESTART = "restart";

	/** Log File for "restart" command */
	String CMD_RESTART_LOG_FILE = "logs/restart-apigw.log";

	/** File Extension ".bat" */
	String SCRIPT_EXTN_BAT = ".bat";

	/** File Extension ".sh" */
	String SCRIPT_EXTN_SH = ".sh";

	/** Enhanced Pattern Layout for Console logs [Pattern: "%m%n"]. */
	Layout CONSOLE_LOG_LAYOUT = new EnhancedPatternLayout("%m%n");

	/** Enhanced Pattern Layout for File logs [Pattern: "%d{yyyy-MM-dd HH:mm:ss} - %m%n"]. */
	Layout FILE_LOG_LAYOUT = new EnhancedPatternLayout("%d{yyyy-MM-dd HH:mm:ss} - %m%n");

	/** All files (including subfolders) - for including all files recursively inside a folder. */
	String WILD_CARD_INCLUDE_ALL = "/**";

	/** Zip file extension */
	String EXTN_ZIP = ".zip";

	/** Ant Task for Unzip */
	String TASK_UNZIP = "unzip";

	/** Instance name pattern in instance backup templates */
	String PATTERN_INSTANCE_NAME = "{instance_name}";

	/** SYS Property for log file name */
	String SYS_PROP_LOGFILENAME = "logfilename";

	/** Path "EDSBackup" (for EDS_*.zip) */
	String PATH_EDSBKP = "EDSBackup";

	/** Name of temporary copy of IntegrationServer (for isbkp.zip) */
	String TEMP_IS_DIR = "tempIS";

	/** File path for log4j configuration file */
	String LOG4J_CONFIG_FILE = "conf/log4j.xml";

	/** [Command] "backup-packages" */
	String CMD_BKP_PKGS = "apigw-backup-packages.[bat|sh]";
	/** Description for "backup-packages" command */
	String CMD_BKP_PKGS_DESC =
			"This command can be used to backup specific IS packages which can be specified through a"
					+
					" template file.";

	/** Log File for "backup-packages" command */
	String CMD_BKP_PKGS_LOG_FILE = "logs/backup-packages.log";

	/** [Command] "backup-tenant" */
	String CMD_BKP_APIGW = "apigw-backup-tenant.[bat|sh]";
	/** Description for "backup-tenant" command */
	String CMD_BKP_APIGW_DESC =
			"This command can be used to take the backup of the API Gateway instance. The backup" +
					" taken through this command can then later be used to restore on another API Gateway" +
					" instance.";
	/** Log File for "backup-tenant" command */
	String CMD_BKP_APIGW_LOG_FILE = "logs/backup-tenant.log";

	/** File name for pkg backup zip */
	String IS_BKP_ZIP = "isbkp.zip";

	/** [Command] "upgrade-backup" */
	String CMD_BKP_APIGW_UPGRD = "apigw-upgrade-backup.[bat|sh]";
	/** Description for "upgrade-backup" command */
	String CMD_BKP_APIGW_UPGRD_DESC =
			"This command can be used to take the backup of the API Gateway instance for upgrading from" +
					" an older (lower) version of API Gateway to a newer (higher) version of API Gateway." +
					" The backup taken through this command should be used with the migration utility to" +
					" restore on another API Gateway instance.";
	/** Log File for "upgrade-backup" command */
	String CMD_BKP_APIGW_UPGRD_LOG_FILE = "logs/backup-upgrade.log";

	/** [Command] "restore-tenant" */
	String CMD_RSTR_APIGW = "apigw-restore-tenant.[bat|sh]";
	/** Description for "restore-tenant" command */
	String CMD_RSTR_APIGW_DESC =
			"This command can be used to restore an API Gateway instance using the backup taken through" +
					" the backup script.";
	/** Log File for "restore-tenant" command */
	String CMD_RSTR_APIGW_LOG_FILE = "logs/restore-tenant.log";

	/** [Command] "apigatewayUtil" */
	String CMD_APIGWUTIL = "apigatewayUtil";
	/** [Parameter] Configure <options> */
	String CMD_APIGWUTIL_PARAM_CONFIGURE = "configure";
	/** [Parameter] Configure <fs_path> */
	String CMD_APIGWUTIL_PARAM_FSPATH = "fs_path";
	/** [Parameter] -path <file_system_path> */
	String CMD_APIGWUTIL_PARAM_PATH = "-path";
	/** [Parameter] -tenant <tenant_name> */
	String CMD_APIGWUTIL_PARAM_TENANT = "-tenant";
	/** [Parameter] -debug */
	String CMD_APIGWUTIL_PARAM_DEBUG = "-debug";
	/** [Parameter] create */
	String CMD_APIGWUTIL_PARAM_CREATE = "create";
	/** [Parameter] delete */
	String CMD_APIGWUTIL_PARAM_DELETE = "delete";
	/** [Parameter] restore */
	String CMD_APIGWUTIL_PARAM_RESTORE = "restore";
	/** [Parameter] backup */
	String CMD_APIGWUTIL_PARAM_BACKUP = "backup";
	/** [Parameter] -name name */
	String CMD_APIGWUTIL_PARAM_NAME = "-name";
	/** [Parameter] -sync true/false */
	String CMD_APIGWUTIL_PARAM_SYNC = "-sync";
	/** [Parameter] -sync true/false (Value) */
	String CMD_APIGWUTIL_PARAM_VALUE_TRUE = "true";

	/** [Command] "backup-packages" */
	String CMD_BKPPKGS = "apigw-backup-packages";

	/**
	 * Character for identifying comment lines in the template file. Note: Since exclude comments is
	 * true, the comment lines are not considered while compare is performed also if a comment
	 * string gets added at the end of a file path, then only the file path is taken for
	 * comparison (simply truncating the rest of the string is enough to accomplish this)
	 */
	String COMMENT_PREFIX = "#";

	/** New Line Character */
	String STR_NEWLINE = "\n";

	/** Name for HTTPS properties file. */
	String HTTPS_CONFIG_PROPS_FILE =
			"com.zallador.catalina.connector.https.pid-apigateway.properties";

	/** Key for Keystore file in HTTPS Properties file. */
	String HTTPS_CONFIG_PROPS_KEYSTOREFILE = "keystoreFile";

	/** Directory for Tomcat server. */
	String FOLDER_TOMCAT = "tomcat";

	/** Log File for "manage-ispackage" command */
	String CMD_MNG_ISPKG_LOG_FILE = "logs/manage-ispackage.log";

	/**
	 * Path for package API Gateway REST endpoint. Note that this needs to be prefixed with the
	 * base URL for the API Gateway REST endpoints and suffixed by the package name.
	 */
	String CMD_PACKAGE_REST_PATH = "rest/is/packages";

	/** [Command] "pkg-mgt" */
	String CMD_PKGS_MGT = "apigw-pkg-mgt.[bat|sh]";
	/** Description for "pkg-mgt" command */
	String CMD_PKGS_MGT_DESC =
			"This command can be used to install custom packages into IS.";
}
