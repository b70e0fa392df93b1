/*
 * Holds the shared string literals of the migration tool: directory and file names used to build
 * paths, dotted property-style keys, report naming pieces and status words. All are public static
 * final String constants, so the compiler copies their values into every class that references
 * them.
 */
package com.zallador.apigateway.migration.utils;

public class Constants {
    public static final String INSTANCE_DEFAULT="default";
    /**
     * Ends in an underscore, so it reads as a prefix; joined with a name and HTML_EXT it would
     * give, for example, Report_node1.html.
     */
    public static final String REPORT_FILE_NAME = "Report_";
    public static final String HTML_EXT = ".html";
    public static final String RESOURCES ="resources";
    public static final String BEANS ="beans";
    public static final String CONFIG="config";
    /**
     * Both values are dotted, property-style keys rather than file system paths.
     */
    public static final String IS_INSTANCE_HOME_DIR = "watt.migration.server.homeDir";
    public static final String PKG_HOME_DIR = "watt.migration.server.pkgDir";
    public static final String CONFIG_CORE_XML = "gateway-core.xml";
    public static final String HANDLERS_CONF = "MigrationHandlers.xml";
    public static final String COMMA = ",";
    public static final String MIG_PROCESS = "Migration Process";
    public static final String BKP = "MigrationBkp";
    /**
     * PASS, FAIL and DISABLED are upper-case words, so an exact, case-sensitive string comparison
     * against them fails on other casings.
     */
    public static final String PASS = "PASS";
    public static final String FAIL = "FAIL";
    public static final String DISABLED = "DISABLED";
    public static final String SUCCESS_MSG= "Successfully executed";
    public static final String CONFIG_DATASTORE_XML = "gateway-es-store.xml";
    public static final String PROFILES = "profiles";
    public static final String APIGATEWAY = "apigateway";
    public static final String DASHBOARD = "dashboard";
    public static final String IS = "IS_";
    public static final String KEYSTORE = "keystore";
    public static final String PASSMAN = "passman";
    /**
     * Holds the same value as CONFIG_DATASTORE_XML, so changing one without the other makes them
     * name different files.
     */
    public static final String ES_BEAN_FILE = "gateway-es-store.xml";
    public static final String DATASTORE_BEAN_FILE = "gateway-datastore.xml";
    public static final String ISERVER = "IntegrationServer";
    public static final String INSTANCES = "instances";
    public static final String PACKAGES = "packages";
    public static final String APIGW = "WmAPIGateway";
    public static final String HTTP = "http";
    public static final String HTTPS = "https";

    public static final String BIN = "bin";
    public static final String MIGRATE = "migrate";
    /**
     * Ends in .bat, the Windows batch-file extension.
     */
    public static final String MIGRATE_FILE = "migrate.bat";

    public static final String EDS = "EventDataStore";
    public static final String ES_CONF = "elasticsearch.yml";
    public static final String ARCHIVES = "archives";
    public static final String CODE = "code";
    public static final String JARS = "jars";
    public static final String STATIC = "static";
    public static final String COMMON = "common";
    public static final String LIB = "lib";
    public static final String JWT = "JWT";
    public static final String JWT_FILE = "jwt.cnf";


}
