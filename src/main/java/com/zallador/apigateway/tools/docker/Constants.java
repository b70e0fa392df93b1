/*
 * Holds the string constants for a configuration step in one place: setting names in underscore
 * form (the *_ENV constants), the dotted or YAML keys they sit beside, file path templates with %s
 * placeholders, and regex/format pairs that match and rebuild XML bean fragments. Each nested
 * class covers one target (Elasticsearch, the analytics data store, Kibana, clustering, Filebeat)
 * and gathers its *_ENV names into a PROPERTIES list. Every class only holds values and cannot be
 * instantiated. Most members are package-private; the public ones are limited to password names, a
 * few paths and keys, and all of Filebeat.
 */
package com.zallador.apigateway.tools.docker;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class Constants {
    /**
     * Throwing here means that even a reflective call to the private constructor fails, so no
     * instance can exist.
     */
    private Constants(){
        throw new IllegalStateException();
    }

    /**
     * The platform guarantees UTF-8 is present, so forName cannot fail here; the result is the
     * same charset as StandardCharsets.UTF_8.
     */
    final static Charset UTF8 = Charset.forName("UTF-8");
    
    /**
     * Maps an older setting name to its newer name. Both keys and both values also appear as
     * Cluster constants and in Cluster.PROPERTIES. The field is final but the HashMap itself stays
     * mutable to any code in this package.
     */
    final static Map<String, String> BACKWARD_COMPAT_MAP = new HashMap<String, String>();
    static {
        BACKWARD_COMPAT_MAP.put("apigw_terracotta_license_filename", "apigw_cluster_terracottaLicenseFileName");
        BACKWARD_COMPAT_MAP.put("apigw_discovery_zen_ping_unicast_hosts", "apigw_cluster_discoverySeedHosts");
    }

    /**
     * Three placeholders: a prefix written before the key unchanged, the key, then the value; for
     * example ("# ", "node.name", "n1") gives "# node.name=n1".
     */
    final static String ES_PROP_FORMAT = "%s%s=%s";
    /**
     * Same argument order as ES_PROP_FORMAT but in YAML "key: value" form; ("",
     * "elasticsearch.hosts", "es1") gives "elasticsearch.hosts: es1".
     */
    final static String KIBANA_PROP_FORMAT2 = "%s%s: %s";

    /**
     * First %s is a root directory and second is an instance name placed after "IS_"; ("R",
     * "default") gives "R/profiles/IS_default/apigateway/config/uiconfiguration.properties".
     */
    final static String UI_CONFIG_PATH = "%s/profiles/IS_%s/apigateway/config/uiconfiguration.properties";
    /**
     * Takes the same two arguments as UI_CONFIG_PATH, but the instance name goes after
     * "instances/" with no "IS_" prefix.
     */
    final static String GATEWAY_CORE_BEANS_PATH =
            "%s/IntegrationServer/instances/%s/packages/WmAPIGateway/config/resources/beans/gateway-core.xml";

    /**
     * Constants for the Elasticsearch connection: underscore names, pg.gateway.elasticsearch.*
     * keys, the config file path and the tenant bean regex/format pair.
     */
    public static final class Elasticsearch {
        private Elasticsearch(){
            throw new IllegalStateException();
        }

        /**
         * Must stay declared above the static block that fills it, since Java runs static
         * initializers in textual order and rejects a forward reference by simple name. The list
         * is a plain ArrayList, so package code can still change it.
         */
        final static List<String> PROPERTIES = new ArrayList<String>();
        final static String TENANT_ID_ENV          = "apigw_elasticsearch_tenantId";
        final static String HOSTS_ENV              = "apigw_elasticsearch_hosts";
        final static String AUTOSTART_ENV          = "apigw_elasticsearch_autostart";
        final static String USERNAME_ENV           = "apigw_elasticsearch_http_username";
        /**
         * This name and KS_PW_ENV and TS_PW_ENV are public while their neighbours are
         * package-private, so outside code can reference these three.
         */
        public final static String PW_ENV          = "apigw_elasticsearch_http_password";
        final static String KEEPALIVE_ENV          = "apigw_elasticsearch_http_keepAlive";
        final static String KA_MAX_CON_ENV         = "apigw_elasticsearch_http_keepAliveMaxConnections";
        final static String KA_MAX_CON_ROUTE_ENV   = "apigw_elasticsearch_http_keepAliveMaxConnectionsPerRoute";
        final static String CONN_TIMEOUT_ENV       = "apigw_elasticsearch_http_connectionTimeout";
        final static String SOCKET_TIMEOUT_ENV     = "apigw_elasticsearch_http_socketTimeout";
        final static String MAXRETRY_TIMEOUT_ENV   = "apigw_elasticsearch_http_maxRetryTimeout";
        final static String HTTPS_ENABLED_ENV      = "apigw_elasticsearch_https_enabled";
        final static String KS_FILEPATH_ENV        = "apigw_elasticsearch_https_keystoreFilepath";
        public final static String KS_PW_ENV       = "apigw_elasticsearch_https_keystorePassword";
        final static String KS_ALIAS_ENV           = "apigw_elasticsearch_https_keystoreAlias";
        final static String TS_FILEPATH_ENV        = "apigw_elasticsearch_https_truststoreFilepath";
        public final static String TS_PW_ENV       = "apigw_elasticsearch_https_truststorePassword";
        final static String HOSTNAME_VER_ENV       = "apigw_elasticsearch_https_enforceHostnameVerification";

        final static String OUTBOUND_PROXY_ENABLE_ENV = "apigw_elasticsearch_outboundProxy_enabled";
        final static String OUTBOUND_PROXY_ALIAS_ENV  = "apigw_elasticsearch_outboundProxy_alias";
        final static String SNIFF_ENABLE_ENV          = "apigw_elasticsearch_sniff_enable";
        final static String SNIFF_TIME_INTERVAL_ENV   = "apigw_elasticsearch_sniff_timeInterval";
        final static String CLIENT_HTTP_RESP_SIZE_ENV = "apigw_elasticsearch_clientHttpResponseSize";

        // gateway properties for elasticsearch
        final static String HOSTS              = "pg.gateway.elasticsearch.hosts";
        /**
         * Each dotted key lines up with the *_ENV name of the same constant prefix; camelCase
         * parts of a name become dotted parts of a key, e.g. keepAliveMaxConnections becomes
         * keepAlive.maxConnections.
         */
        final static String AUTOSTART          = "pg.gateway.elasticsearch.autostart";
        final static String USERNAME           = "pg.gateway.elasticsearch.http.username";
        final static String PW                 = "pg.gateway.elasticsearch.http.password";
        final static String KEEPALIVE          = "pg.gateway.elasticsearch.http.keepAlive";
        final static String KA_MAX_CON         = "pg.gateway.elasticsearch.http.keepAlive.maxConnections";
        final static String KA_MAX_CON_ROUTE   = "pg.gateway.elasticsearch.http.keepAlive.maxConnectionsPerRoute";
        final static String CONN_TIMEOUT       = "pg.gateway.elasticsearch.http.connectionTimeout";
        final static String SOCKET_TIMEOUT     = "pg.gateway.elasticsearch.http.socketTimeout";
        final static String MAXRETRY_TIMEOUT   = "pg.gateway.elasticsearch.http.maxRetryTimeout";
        final static String HTTPS_ENABLED      = "pg.gateway.elasticsearch.https.enabled";
        final static String KS_FILEPATH        = "pg.gateway.elasticsearch.https.keystore.filepath";
        final static String KS_PW              = "pg.gateway.elasticsearch.https.keystore.password";
        final static String KS_ALIAS           = "pg.gateway.elasticsearch.https.keystore.alias";
        final static String TS_FILEPATH        = "pg.gateway.elasticsearch.https.truststore.filepath";
        final static String TS_PW              = "pg.gateway.elasticsearch.https.truststore.password";
        final static String HOSTNAME_VER       = "pg.gateway.elasticsearch.https.enforceHostnameVerification";

        final static String OUTBOUND_PROXY_ENABLE = "pg.gateway.elasticsearch.outbound.proxy.enabled";
        final static String OUTBOUND_PROXY_ALIAS  = "pg.gateway.elasticsearch.outbound.proxy.alias";
        final static String SNIFF_ENABLE          = "pg.gateway.elasticsearch.sniff.enable";
        final static String SNIFF_TIME_INTERVAL   = "pg.gateway.elasticsearch.sniff.timeInterval";
        final static String CLIENT_HTTP_RESP_SIZE = "pg.gateway.elasticsearch.client.http.response.size";

        /**
         * Despite its name, this key ends in "tenantId" and sits beside TENANT_ID_ENV.
         */
        final static String TENANT_NAME = "pg.gateway.elasticsearch.tenantId";

        /**
         * HTTP and HTTPS include "://", so a host string can be appended with no separator.
         */
        final static String APIGW_ES_URL = "apigw.es.url";
        final static String HTTP  = "http://";
        final static String HTTPS = "https://";

        /**
         * Same root/instance arguments as GATEWAY_CORE_BEANS_PATH, pointing into the package's
         * elasticsearch resource folder.
         */
        final static String ELASTICSEARCH_CONFIG_PATH =
                "%s/IntegrationServer/instances/%s/packages/WmAPIGateway/config/resources/elasticsearch/config.properties";

        /**
         * The escaped \\s* becomes \s* in the pattern, so any whitespace, newlines included, may
         * sit between the tags. The lazy .*? takes the tenantId value up to the nearest closing
         * quote that lets the rest match. The match ends at </property>, so the bean's closing tag
         * is outside it.
         */
        final static String TENANT_ID_REGEX =
                "<bean id=\"tenantInfoProvider\" class=\"com.zallador.apigateway.core.init.TenantInfoProvider\">\\s*" +
                "<property name=\"tenantId\" value=\".*?\">\\s*</property>";
        /**
         * Produces the same fragment with no whitespace and %s as the tenantId value; with "t1" it
         * ends in value="t1"></property>. Because \s* allows zero characters, a plain value
         * written this way matches TENANT_ID_REGEX again, so rewriting an already rewritten
         * fragment keeps its shape.
         */
        final static String TENANT_ID_FORMAT =
                "<bean id=\"tenantInfoProvider\" class=\"com.zallador.apigateway.core.init.TenantInfoProvider\"" +
                "><property name=\"tenantId\" value=\"%s\"></property>";

        static {
            // Adds all 23 *_ENV names of this class in declaration order, with no duplicates.
            PROPERTIES.add(TENANT_ID_ENV);
            PROPERTIES.add(HOSTS_ENV);
            PROPERTIES.add(AUTOSTART_ENV);
            PROPERTIES.add(USERNAME_ENV);
            PROPERTIES.add(PW_ENV);
            PROPERTIES.add(KEEPALIVE_ENV);
            PROPERTIES.add(KA_MAX_CON_ENV);
            PROPERTIES.add(KA_MAX_CON_ROUTE_ENV);
            PROPERTIES.add(CONN_TIMEOUT_ENV);
            PROPERTIES.add(SOCKET_TIMEOUT_ENV);
            PROPERTIES.add(MAXRETRY_TIMEOUT_ENV);
            PROPERTIES.add(HTTPS_ENABLED_ENV);
            PROPERTIES.add(KS_FILEPATH_ENV);
            PROPERTIES.add(KS_PW_ENV);
            PROPERTIES.add(KS_ALIAS_ENV);
            PROPERTIES.add(TS_FILEPATH_ENV);
            PROPERTIES.add(TS_PW_ENV);
            PROPERTIES.add(HOSTNAME_VER_ENV);
            PROPERTIES.add(OUTBOUND_PROXY_ENABLE_ENV);
            PROPERTIES.add(OUTBOUND_PROXY_ALIAS_ENV);
            PROPERTIES.add(SNIFF_ENABLE_ENV);
            PROPERTIES.add(SNIFF_TIME_INTERVAL_ENV);
            PROPERTIES.add(CLIENT_HTTP_RESP_SIZE_ENV);
        }
    }

    /**
     * Mirrors Elasticsearch with keys under apigw.analytics.ds.*. It has no autostart setting, no
     * URL key and no regex/format pair.
     */
    public static final class AnalyticsDataStore {
        private AnalyticsDataStore() {
            throw new IllegalStateException();
        }

        /**
         * Filled below with all 22 *_ENV names of this class; same declaration-order rule as
         * Elasticsearch.PROPERTIES.
         */
        final static List<String> PROPERTIES = new ArrayList<String>();
        final static String TENANT_ID_ENV        = "apigw_analyticsDataStore_tenantId";
        final static String HOSTS_ENV            = "apigw_analyticsDataStore_hosts";
        final static String USERNAME_ENV         = "apigw_analyticsDataStore_http_username";
        public final static String PW_ENV        = "apigw_analyticsDataStore_http_password";
        final static String KEEPALIVE_ENV        = "apigw_analyticsDataStore_http_keepAlive";
        final static String KA_MAX_CON_ENV       = "apigw_analyticsDataStore_http_keepAliveMaxConnections";
        final static String KA_MAX_CON_ROUTE_ENV = "apigw_analyticsDataStore_http_keepAliveMaxConnectionsPerRoute";
        final static String CONN_TIMEOUT_ENV     = "apigw_analyticsDataStore_http_connectionTimeout";
        final static String SOCKET_TIMEOUT_ENV   = "apigw_analyticsDataStore_http_socketTimeout";
        final static String MAXRETRY_TIMEOUT_ENV = "apigw_analyticsDataStore_http_maxRetryTimeout";
        final static String HTTPS_ENABLED_ENV    = "apigw_analyticsDataStore_https_enabled";
        final static String KS_FILEPATH_ENV      = "apigw_analyticsDataStore_https_keystoreFilepath";
        public final static String KS_PW_ENV     = "apigw_analyticsDataStore_https_keystorePassword";
        final static String KS_ALIAS_ENV         = "apigw_analyticsDataStore_https_keystoreAlias";
        final static String TS_FILEPATH_ENV      = "apigw_analyticsDataStore_https_truststoreFilepath";
        public final static String TS_PW_ENV     = "apigw_analyticsDataStore_https_truststorePassword";
        final static String HOSTNAME_VER_ENV     = "apigw_analyticsDataStore_https_enforceHostnameVerification";

        final static String OUTBOUND_PROXY_ENABLE_ENV = "apigw_analyticsDataStore_outboundProxy_enabled";
        final static String OUTBOUND_PROXY_ALIAS_ENV  = "apigw_analyticsDataStore_outboundProxy_alias";
        final static String SNIFF_ENABLE_ENV          = "apigw_analyticsDataStore_sniff_enable";
        final static String SNIFF_TIME_INTERVAL_ENV   = "apigw_analyticsDataStore_sniff_timeInterval";
        final static String CLIENT_HTTP_RESP_SIZE_ENV = "apigw_analyticsDataStore_clientHttpResponseSize";

        /**
         * Paired with the *_ENV names by constant prefix. HOSTNAME_VER here uses the dotted form
         * "enforce.hostname.verification", while the Elasticsearch key keeps
         * "enforceHostnameVerification", so the two must not be interchanged.
         */
        final static String HOSTS              = "apigw.analytics.ds.hosts";
        final static String USERNAME           = "apigw.analytics.ds.http.username";
        final static String PW                 = "apigw.analytics.ds.http.password";
        final static String KEEPALIVE          = "apigw.analytics.ds.http.keepAlive";
        final static String KA_MAX_CON         = "apigw.analytics.ds.http.keepAlive.maxConnections";
        final static String KA_MAX_CON_ROUTE   = "apigw.analytics.ds.http.keepAlive.maxConnectionsPerRoute";
        final static String CONN_TIMEOUT       = "apigw.analytics.ds.http.connectionTimeout";
        final static String SOCKET_TIMEOUT     = "apigw.analytics.ds.http.socketTimeout";
        final static String MAXRETRY_TIMEOUT   = "apigw.analytics.ds.http.maxRetryTimeout";
        final static String HTTPS_ENABLED      = "apigw.analytics.ds.https.enabled";
        final static String KS_FILEPATH        = "apigw.analytics.ds.https.keystore.filepath";
        final static String KS_PW              = "apigw.analytics.ds.https.keystore.password";
        final static String KS_ALIAS           = "apigw.analytics.ds.https.keystore.alias";
        final static String TS_FILEPATH        = "apigw.analytics.ds.https.truststore.filepath";
        final static String TS_PW              = "apigw.analytics.ds.https.truststore.password";
        final static String HOSTNAME_VER       = "apigw.analytics.ds.https.enforce.hostname.verification";

        final static String OUTBOUND_PROXY_ENABLE = "apigw.analytics.ds.outbound.proxy.enabled";
        final static String OUTBOUND_PROXY_ALIAS  = "apigw.analytics.ds.outbound.proxy.alias";
        final static String SNIFF_ENABLE          = "apigw.analytics.ds.sniff.enable";
        final static String SNIFF_TIME_INTERVAL   = "apigw.analytics.ds.sniff.timeInterval";
        final static String CLIENT_HTTP_RESP_SIZE = "apigw.analytics.ds.client.http.response.size";
        /**
         * Pairs with TENANT_ID_ENV, as the Elasticsearch TENANT_NAME does.
         */
        final static String TENANT_NAME           = "apigw.analytics.ds.tenantId";

        /**
         * Same root/instance arguments as ELASTICSEARCH_CONFIG_PATH and the same folder, with a
         * different file name.
         */
        final static String ANALYTICSDATASTORE_CONFIG_PATH =
                "%s/IntegrationServer/instances/%s/packages/WmAPIGateway/config/resources/elasticsearch/analyticsds.properties";

        static {
            // Same order as the declarations above; there is no autostart entry.
            PROPERTIES.add(TENANT_ID_ENV);
            PROPERTIES.add(HOSTS_ENV);
            PROPERTIES.add(USERNAME_ENV);
            PROPERTIES.add(PW_ENV);
            PROPERTIES.add(KEEPALIVE_ENV);
            PROPERTIES.add(KA_MAX_CON_ENV);
            PROPERTIES.add(KA_MAX_CON_ROUTE_ENV);
            PROPERTIES.add(CONN_TIMEOUT_ENV);
            PROPERTIES.add(SOCKET_TIMEOUT_ENV);
            PROPERTIES.add(MAXRETRY_TIMEOUT_ENV);
            PROPERTIES.add(HTTPS_ENABLED_ENV);
            PROPERTIES.add(KS_FILEPATH_ENV);
            PROPERTIES.add(KS_PW_ENV);
            PROPERTIES.add(KS_ALIAS_ENV);
            PROPERTIES.add(TS_FILEPATH_ENV);
            PROPERTIES.add(TS_PW_ENV);
            PROPERTIES.add(HOSTNAME_VER_ENV);
            PROPERTIES.add(OUTBOUND_PROXY_ENABLE_ENV);
            PROPERTIES.add(OUTBOUND_PROXY_ALIAS_ENV);
            PROPERTIES.add(SNIFF_ENABLE_ENV);
            PROPERTIES.add(SNIFF_TIME_INTERVAL_ENV);
            PROPERTIES.add(CLIENT_HTTP_RESP_SIZE_ENV);
        }
    }

    /**
     * Kibana constants. The six elasticsearch.* keys are YAML keys, matching the colon form of
     * KIBANA_PROP_FORMAT2, under KIBANA_CONFIG_PATH. The dashboard and autostart names have their
     * own regex/format pair and key instead.
     */
    public static final class Kibana {
        private Kibana() {
            throw new IllegalStateException();
        }

        /**
         * Filled below with all 8 *_ENV names of this class.
         */
        final static List<String> PROPERTIES = new ArrayList<String>();
        final static String KIBANA_DASHBOARD_ENV       = "apigw_kibana_dashboardInstance";
        final static String KIBANA_AUTOSTART_ENV       = "apigw_kibana_autostart";
        final static String KIBANA_ES_URL_ENV          = "apigw_kibana_elasticsearch_hosts";
        final static String KIBANA_ES_USERNAME_ENV     = "apigw_kibana_elasticsearch_username";
        public final static String KIBANA_ES_PW_ENV    = "apigw_kibana_elasticsearch_password";
        final static String KIBANA_ES_SSL_CERT_ENV     = "apigw_kibana_elasticsearch_sslCert";
        final static String KIBANA_ES_SSL_KEY_ENV      = "apigw_kibana_elasticsearch_sslKey";
        final static String KIBANA_ES_SSL_CA_ENV       = "apigw_kibana_elasticsearch_sslCA";

        final static String KIBANA_ES_URL          = "elasticsearch.hosts";
        final static String KIBANA_ES_USERNAME     = "elasticsearch.username";
        final static String KIBANA_ES_PW           = "elasticsearch.password";
        final static String KIBANA_ES_SSL_CERT     = "elasticsearch.ssl.cert";
        final static String KIBANA_ES_SSL_KEY      = "elasticsearch.ssl.key";
        final static String KIBANA_ES_SSL_CA       = "elasticsearch.ssl.ca";
        /**
         * Public, with the root/instance argument order and "IS_" prefix used by UI_CONFIG_PATH.
         */
        public final static String KIBANA_CONFIG_PATH = "%s/profiles/IS_%s/apigateway/dashboard/config/kibana.yml";

        /**
         * Matches a "dashboard" entry whose map holds only a self-closing dashboardInstance entry,
         * with optional whitespace between tags. The value cannot span lines, since . does not
         * match a newline by default.
         */
        final static String DASHBOARD_REGEX = "<entry key=\"dashboard\">\\s*<map key-type=\"java.lang.String\">" +
                "\\s*<entry key=\"dashboardInstance\" value=\".*?\"/>\\s*</map>\\s*</entry>";
        /**
         * Compact form of the fragment DASHBOARD_REGEX matches; the output matches that regex
         * again for a plain value.
         */
        final static String DASHBOARD_FORMAT = "<entry key=\"dashboard\"><map key-type=\"java.lang.String\">" +
                "<entry key=\"dashboardInstance\" value=\"%s\"/></map></entry>";

        /**
         * Dotted key that sits beside KIBANA_AUTOSTART_ENV.
         */
        final static String APIGW_KIBANA_AUTOSTART = "apigw.kibana.autostart";
        static {
            PROPERTIES.add(KIBANA_DASHBOARD_ENV);
            PROPERTIES.add(KIBANA_AUTOSTART_ENV);
            PROPERTIES.add(KIBANA_ES_URL_ENV);
            PROPERTIES.add(KIBANA_ES_USERNAME_ENV);
            PROPERTIES.add(KIBANA_ES_PW_ENV);
            PROPERTIES.add(KIBANA_ES_SSL_CERT_ENV);
            PROPERTIES.add(KIBANA_ES_SSL_KEY_ENV);
            PROPERTIES.add(KIBANA_ES_SSL_CA_ENV);
        }
    }

    /**
     * Clustering constants: underscore names, Elasticsearch-style keys, watt.server.* keys, and
     * path and wrapper-line templates.
     */
    public static final class Cluster {
        private Cluster() {
            throw new IllegalStateException();
        }

        /**
         * Filled below with all 11 *_ENV names, including both the old and new names linked by
         * BACKWARD_COMPAT_MAP.
         */
        final static List<String> PROPERTIES = new ArrayList<String>();
        final static String CLUSTER_NAME_ENV                    = "apigw_cluster_name";
        final static String CLUSTER_AWARE_ENV                   = "apigw_cluster_aware";
        final static String CLUSTER_TSA_URLS_ENV                = "apigw_cluster_tsaUrls";
        final static String CLUSTER_SESS_TIMOUT_ENV             = "apigw_cluster_sessTimeout";
        final static String CLUSTER_SESS_ACTIONON_STARTUP_ERROR_ENV = "apigw_cluster_actionOnStartupError";

        /**
         * Older name; BACKWARD_COMPAT_MAP maps it to TERRACOTTA_FILE_PROPERTY_NEW.
         */
        final static String CLUSTER_TERRACOTTA_FILE_ENV         = "apigw_terracotta_license_filename";
        final static String CLUSTER_ES_CLUSTER_NAME_ENV         = "apigw_cluster_esClusterName";

        /**
         * Older name; BACKWARD_COMPAT_MAP maps it to DISCOVERY_SEED_HOSTS_ENV.
         */
        final static String DISCOVERY_UNICAST_HOSTS_ENV         = "apigw_discovery_zen_ping_unicast_hosts";

        final static String CLUSTER_INITIAL_MASTER_NODES_ENV    = "apigw_cluster_initialMasterNodes";

        final static String TERRACOTTA_FILE_PROPERTY_NEW        = "apigw_cluster_terracottaLicenseFileName";
        final static String DISCOVERY_SEED_HOSTS_ENV            = "apigw_cluster_discoverySeedHosts";

        /**
         * NODE_NAME has no *_ENV counterpart in this class; the other three keys sit beside
         * CLUSTER_ES_CLUSTER_NAME_ENV, DISCOVERY_SEED_HOSTS_ENV and
         * CLUSTER_INITIAL_MASTER_NODES_ENV.
         */
        final static String ES_CLUSTER_NAME                     = "cluster.name";
        final static String DISCOVERY_SEED_HOSTS                = "discovery.seed_hosts";
        final static String CLUSTER_INITIAL_MASTER_NODES        = "cluster.initial_master_nodes";
        final static String NODE_NAME                           = "node.name";

        /**
         * Key spelling, including the capital S in "SessTimeout" and "tsaURLs", must stay exactly
         * as written, since property keys compare case-sensitively.
         */
        final static String WATT_SERVER_CLUSTER_AWARE              = "watt.server.cluster.aware";
        final static String WATT_SERVER_CLUSTER_NAME               = "watt.server.cluster.name";
        final static String WATT_SERVER_CLUSTER_TSA_URLS           = "watt.server.cluster.tsaURLs";
        final static String WATT_SERVER_CLUSTER_SESS_TIMEOUT       = "watt.server.cluster.SessTimeout";
        final static String WATT_SERVER_CLUSTER_ACTIONON_STARTUP_ERROR = "watt.server.cluster.action.errorOnStartup";
        public final static String WATT_SERVER_TERRACOTTA_PATH     = "watt.server.terracotta.license.path";

        final static String APIGATEWAY_TSA_CLUSTER = "APIGatewayTSAcluster";
        /**
         * Root and instance arguments with no "IS_" prefix. INTERNAL_ES_CONFIG_PATH takes only a
         * root. CUSTOM_WRAPPER_PATH uses the "IS_" prefix. TERRACOTTA_FILE_PATH takes a root and a
         * file name, so ("R", "lic.key") gives "R/common/conf/lic.key".
         */
        final static String IS_SERVER_CNF_PATH = "%s/IntegrationServer/instances/%s/config/server.cnf";
        final static String INTERNAL_ES_CONFIG_PATH = "%s/InternalDataStore/config/elasticsearch.yml";
        final static String CUSTOM_WRAPPER_PATH = "%s/profiles/IS_%s/configuration/custom_wrapper.conf";
        public final static String TERRACOTTA_FILE_PATH = "%s/common/conf/%s";

        final static String WRAPPER_JAVA_ADDITIONAL = "wrapper.java.additional.";
        final static String TEST_CLUSTER_WITH_DERBY = "-Dtest.cluster.withDerby=true";
        /**
         * Built from two compile-time constants, leaving
         * "wrapper.java.additional.%s=-Dtest.cluster.withDerby=true"; the %s is filled with an
         * index, so 7 gives "wrapper.java.additional.7=-Dtest.cluster.withDerby=true".
         */
        final static String WRAPPER_TEST_CLUSTER_WITH_DERBY_FORMAT =
                WRAPPER_JAVA_ADDITIONAL + "%s=" + TEST_CLUSTER_WITH_DERBY;

        static {
            // Declaration order, so each old name comes before its new name here.
            PROPERTIES.add(CLUSTER_NAME_ENV);
            PROPERTIES.add(CLUSTER_AWARE_ENV);
            PROPERTIES.add(CLUSTER_TSA_URLS_ENV);
            PROPERTIES.add(CLUSTER_SESS_TIMOUT_ENV);
            PROPERTIES.add(CLUSTER_SESS_ACTIONON_STARTUP_ERROR_ENV);
            PROPERTIES.add(CLUSTER_TERRACOTTA_FILE_ENV);
            PROPERTIES.add(CLUSTER_ES_CLUSTER_NAME_ENV);
            PROPERTIES.add(DISCOVERY_UNICAST_HOSTS_ENV);
            PROPERTIES.add(TERRACOTTA_FILE_PROPERTY_NEW);
            PROPERTIES.add(DISCOVERY_SEED_HOSTS_ENV);
            PROPERTIES.add(CLUSTER_INITIAL_MASTER_NODES_ENV);
        }
    }

    /**
     * Filebeat constants: every member is public, unlike the other groups.
     */
    public static final class Filebeat {
        public final static String OUTPUT_ES_HOSTS_ENV       = "apigw_filebeat_output_elasticsearch_hosts";
        public final static String OUTPUT_ES_USERNAME_ENV    = "apigw_filebeat_output_elasticsearch_username";
        public final static String OUTPUT_ES_PW_ENV          = "apigw_filebeat_output_elasticsearch_password";
        public final static String OUTPUT_ES_SSL_CA_ENV      = "apigw_filebeat_output_elasticsearch_sslCA";
        public final static String OUTPUT_ES_SSL_CERT_ENV    = "apigw_filebeat_output_elasticsearch_sslCert";
        public final static String OUTPUT_ES_SSL_KEY_ENV     = "apigw_filebeat_output_elasticsearch_sslKey";

        /**
         * FB_OUTPUT_ES names a section and the other FB_ keys are names relative to it.
         * FB_PROTOCOL has no *_ENV counterpart.
         */
        public final static String FB_OUTPUT_ES   = "output.elasticsearch";
        public final static String FB_HOSTS       = "hosts";
        public final static String FB_PROTOCOL    = "protocol";
        public final static String FB_USERNAME    = "username";
        public final static String FB_PW          = "password";
        public final static String FB_SSL_CA      = "ssl.certificate_authorities";
        public final static String FB_SSL_CERT    = "ssl.certificate";
        public final static String FB_SSL_KEY     = "ssl.key";

        /**
         * Root/instance arguments with the "IS_" prefix, as in UI_CONFIG_PATH.
         */
        public final static String FILEBEAT_CONFIG_PATH =
                "%s/profiles/IS_%s/apigateway/filebeat/filebeat_apigateway.yml";

        private Filebeat() {
            throw new IllegalStateException();
        }

        /**
         * Unlike the ArrayLists in the other classes, this list is fixed at six entries, and add,
         * remove or set throw UnsupportedOperationException. It lists CA before cert and key,
         * while Kibana.PROPERTIES lists cert, key, then CA.
         */
        public final static List<String> PROPERTIES = Collections.unmodifiableList(Arrays.asList(
                OUTPUT_ES_HOSTS_ENV, OUTPUT_ES_USERNAME_ENV, OUTPUT_ES_PW_ENV, OUTPUT_ES_SSL_CA_ENV,
                OUTPUT_ES_SSL_CERT_ENV, OUTPUT_ES_SSL_KEY_ENV));
    }
}
