/*
 * Holds the string and enum constants shared by the command line utility: relative paths to
 * configuration, log and jar files, XPath expressions, property keys, script names with their help
 * texts, and argument tokens. As interface fields they are implicitly public static final.
 * CommandLineTasksUtility reads several of them, for example joining ES_CONFIG_FILE_PATH to its
 * internal data store folder and resolving GTW_ES_CONFIG_FILE_PATH to read the tenant id.
 */
package com.zallador.apigateway.utility.command;

import java.io.File;

/**
 * Constants that would be used across the command line utility
 * 
 */
public interface CommandLineUtilityConstants {

  String CMD_EXEC_DIR = "CURR_DIR";

  String METADATA_FILE = "metadata.txt";
  /**
   * Both metadata keys include the trailing '=', so appending a value directly forms a key=value
   * line.
   */
  String APIGW_INSTANCE_NAME = "apigateway-instance-name=";
  String APIGW_VERSION = "apigateway-version=";
  String IS_INSTANCES = "IntegrationServer/instances";

  /**
   * These paths are relative; getTenantNameForEDS resolves GTW_ES_CONFIG_FILE_PATH against the
   * directory two levels above the directory it is given.
   */
  String GTW_CORE_CONFIG_FILE_PATH = "config/resources/beans/gateway-core.xml";
  String GTW_ES_CONFIG_FILE_PATH = "config/resources/elasticsearch/config.properties";
  String GTW_ADS_CONFIG_FILE_PATH = "config/resources/elasticsearch/analyticsds.properties";

  String CONFIG_PROPERTIES_LOCATION = "config/resources/elasticsearch/config.properties";

  String PKG_MANIFEST_FILE = "manifest.v3";

  /**
   * The leading slash is needed because getESConfLocation prefixes "/InternalDataStore", giving
   * "/InternalDataStore/config/elasticsearch.yml", which is then resolved under the installation
   * root.
   */
  String ES_CONFIG_FILE_PATH = "/config/elasticsearch.yml";
  /**
   * In elasticsearch.yml this key holds either one path or a list; getEventDataStoreRepositoryPath
   * returns the single string or the first list entry.
   */
  String ES_CONFIG_PATH_REPO = "path.repo";
  String ES_CONFIG_SEARCH_GUARD = "searchguard.";

  /**
   * Selects the value attribute of the tenantId property on the bean whose id is
   * tenantInfoProvider.
   */
  String EDS_TENANT_ID_XPATH = "/beans/bean[@id=\"tenantInfoProvider\"]/property[@name=\"tenantId\"]/@value";

  String BASE_VERSION_XPATH = "/Values/value[@name=\"version\"]";
  String FIX_VERSION_XPATH = "/Values/array[@name=\"patch_history\"]/record/value[@name=\"version\"]";

  String PATH_PROFILES = "profiles";
  String PATH_IS = "IS_";
  String PATH_BIN = "bin";

  String CMD_RESTART = "restart";
  String CMD_RESTART_LOG_FILE = "logs/restart-apigw.log";

  String GTW_ES_SOCKET_TIMEOUT_PROP = "pg.gateway.elasticsearch.http.socketTimeout";
  String GTW_ADS_SOCKET_TIMEOUT_PROP = "apigw.analytics.ds.http.socketTimeout";

  String SCRIPT_EXTN_BAT = ".bat";
  String SCRIPT_EXTN_SH = ".sh";

  /**
   * Log4j pattern layouts: %m is the message, %n the line separator, and the file layout prefixes
   * a timestamp.
   */
  String CONSOLE_LOG_LAYOUT = "%m%n";
  String FILE_LOG_LAYOUT = "%d{yyyy-MM-dd HH:mm:ss} - %m%n";

  String WILD_CARD_INCLUDE_ALL = "/**";

  String EXTN_ZIP = ".zip";
  String TASK_UNZIP = "unzip";

  /**
   * processTemplateFileContents replaces every occurrence with the instance name, so
   * "{instance_name}/config" with instance "default" becomes "default/config".
   */
  String PATTERN_INSTANCE_NAME = "{instance_name}";

  String SYS_PROP_LOGFILENAME = "logfilename";

  String PATH_EDSBKP = "EDSBackup";
  String TEMP_IS_DIR = "tempIS";
  String LOG4J_CONFIG_FILE = "conf/log4j.xml";

  String CMD_BKP_PKGS_LOG_FILE = "logs/backup-packages.log";
  String CMD_BKP_PKGS = "apigw-backup-packages.[bat|sh]";
  String CMD_BKP_PKGS_DESC = "This command can be used to backup specific IS packages which can be specified through a template file.";

  String CMD_BKP_APIGW_LOG_FILE = "logs/backup-tenant.log";
  String CMD_BKP_APIGW = "apigw-backup-tenant.[bat|sh]";
  String CMD_BKP_APIGW_DESC = "This command can be used to take the backup of the API Gateway instance. The backup taken through this command can then later be used to restore on another API Gateway instance.";
  String IS_BKP_ZIP = "isbkp.zip";

  String CMD_BKP_APIGW_UPGRD_LOG_FILE = "logs/backup-upgrade.log";
  String CMD_BKP_APIGW_UPGRD = "apigw-upgrade-backup.[bat|sh]";
  String CMD_BKP_APIGW_UPGRD_DESC = "This command can be used to take the backup of the API Gateway instance for upgrading from an older (lower) version of API Gateway to a newer (higher) version of API Gateway. The backup taken through this command should be used with the migration utility to restore on another API Gateway instance.";

  String CMD_RSTR_APIGW_LOG_FILE = "logs/restore-tenant.log";
  String CMD_RSTR_APIGW = "apigw-restore-tenant.[bat|sh]";
  String CMD_RSTR_APIGW_DESC = "This command can be used to restore an API Gateway instance using the backup taken through the backup script.";
  String CMD_APIGWUTIL = "apigatewayUtil";
  String CMD_APIGWUTIL_PARAM_CONFIGURE = "configure";
  String CMD_APIGWUTIL_PARAM_FSPATH ="fs_path";
  String CMD_APIGWUTIL_PARAM_PATH ="-path";
  String CMD_APIGWUTIL_PARAM_TENANT ="-tenant";
  String CMD_APIGWUTIL_PARAM_DEBUG ="-debug";
  String CMD_APIGWUTIL_PARAM_CREATE ="create";
  String CMD_APIGWUTIL_PARAM_DELETE ="delete";
  String CMD_APIGWUTIL_PARAM_RESTORE ="restore";
  String CMD_APIGWUTIL_PARAM_BACKUP ="backup";
  String CMD_APIGWUTIL_PARAM_NAME ="-name";
  String CMD_APIGWUTIL_PARAM_SYNC ="-sync";
  String CMD_APIGWUTIL_PARAM_VALUE_TRUE ="true";
  String CMD_BKPPKGS = "apigw-backup-packages";
  String COMMENT_PREFIX = "#";
  String STR_NEWLINE = "\n";
  String HTTPS_CONFIG_PROPS_FILE = "com.zallador.catalina.connector.https.pid-apigateway.properties";
  String HTTPS_CONFIG_PROPS_KEYSTOREFILE = "keystoreFile";

  String FOLDER_TOMCAT = "tomcat";

  String CMD_MNG_ISPKG_LOG_FILE = "logs/manage-ispackage.log";

  String UTILITY_LOG_FIRST_ARG_MESSAGE = "APIGW Utility";
  String LOGGER_INKEY_NOTFOUND_MESSAGE = "Message with key: %s doesn't exist";

  String CMD_PACKAGE_REST_PATH ="rest/is/packages";
  String CMD_PKGS_MGT ="apigw-pkg-mgt.[bat|sh]";
  String CMD_PKGS_MGT_DESC ="This command can be used to install custom packages into IS.";

  String CMD_GW_USAGE_LOG_FILE = "logs/apigw-usage.log";
  String CMD_GW_USAGE = "apigw-usage.[bat|sh]";
  String CMD_GW_USAGE_DESC = "This command can be used to check any APIGw usage login or runtime was there in given period of time.";

  String CODE = "code";
  String JARS = "jars";
  String BIN = "bin";
  String MIGRATE = "migrate";
  /**
   * Built with File.separator when the interface is initialised, so the result differs by OS, e.g.
   * bin\migrate\messages.properties on Windows. MIGRATION_MESSAGE_JAR_LOCATION keeps '/' because
   * jar entry names use forward slashes.
   */
  String MIGRATION_MESSAGES_PROPERTIES_FILE = BIN + File.separator + MIGRATE + File.separator + "messages.properties";
  String MIGRATION_MESSAGE_JAR_LOCATION = "com/zallador/pg/messages.properties";
  String GATEWAY_RUNTIME_JAR_FILE = CODE + File.separator + JARS + File.separator + "apigateway-runtime.jar";

  String UTILITY_LOG_FILE_PATH = "logs" + File.separator + "APIGWUtility.log";
  String LOG_FILE_EXTENSION = ".log";
  String ACCEPT = "accept";
  String APPLICATION_JSON = "application/json";
  String PASSWORD = "password";
  String LOGLEVEL = "-logLevel";
  String EXPORT = "export";
  String VALIDATION_FAILED_STR = "Validation failed for given argument: ";

  /**
   * Constant names are lowercase, so valueOf matches lowercase text such as "debug" and name()
   * yields it back.
   */
  enum LOGLEVELS {trace, debug, info, warn, error, fatal, all, off}
  enum FILTER_STATUS {FAILED, IN_PROGRESS, SUCCESS, PARTIAL}

  enum OUTPUT_FORMAT {text, json}

  /**
   * Units are declared in ascending size order, so ordinal() runs from b = 0 to pb = 5.
   */
  enum SIZE {b, kb, mb, gb, tb, pb}
}
