/*
 * Holds the environment-variable names, config-file property keys, file-path templates, format
 * strings and regular expressions that the container configuration tools in this package share.
 * Nested classes group these values by component: Elasticsearch, Kibana, cluster settings and
 * Filebeat. Each group has a PROPERTIES list of its accepted environment-variable names. Static
 * initializers fill the mutable lists and the backward-compatibility map when each class is first
 * loaded. Path templates take the install root first, and most take an instance name second;
 * String.format fills them.
 */
package com.zallador.apigateway.tools.docker;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

// All hard-coded string constants and values required and used by the classes in this package
public final class Constants {
    /**
     * Throwing here stops instantiation even when the private constructor is reached through
     * reflection; the class only carries static values.
     */
    private Constants() {
        throw new IllegalStateException();
    }

	/**
	 * Charset.forName("UTF-8") gives the same charset as StandardCharsets.UTF_8;
	 * AbstractModifyProperties writes regex-replaced files with it.
	 */
	static final Charset UTF8 = Charset.forName("UTF-8");

	/**
	 * Keys are older environment-variable names and values are the newer names that replace them;
	 * the static block below fills it when the class loads.
	 */
	static final Map<String, String> BACKWARD_COMPAT_MAP = new HashMap<>();

	// <external_prop_format>
	// {0} = sub (if change property), {1} = actual property name, {2} = user_value
	static final String ES_PROP_FORMAT = "%s%s=%s";
	// {0} = sub (if change property), {1} = actual property name, {2} = user_value
	static final String KIBANA_PROP_FORMAT2 = "%s%s: %s";
	// {0} = ENV['install.root'], {1} = ENV['fullname']
	static final String UI_CONFIG_PATH = "%s/profiles/IS_%s/apigateway/config/uiconfiguration.properties";
	// {0} = ENV['install.root'], {1} = ENV['fullname']
	static final String GATEWAY_CORE_BEANS_PATH = "%s/IntegrationServer/instances/%s/packages/WmAPIGateway/config/resources/beans/gateway-core.xml";
	// </external_prop_format>

	static {
		// The old Terracotta license variable maps to its newer name; Cluster.PROPERTIES lists
		// both, so a value under either name is read.
		BACKWARD_COMPAT_MAP.put("apigw_terracotta_license_filename", "apigw_cluster_terracottaLicenseFileName");
		// The older zen unicast-hosts variable maps to the newer seed-hosts variable, and
		// Cluster.PROPERTIES also lists both.
		BACKWARD_COMPAT_MAP.put("apigw_discovery_zen_ping_unicast_hosts", "apigw_cluster_discoverySeedHosts");
	}

	// contains constants which are only used for Elasticsearch properties handling
	public static final class Elasticsearch {
		/**
		 * Same guard as the outer class: the group holds only static values.
		 */
		private Elasticsearch() {
			throw new IllegalStateException();
		}

		/**
		 * Mutable ArrayList filled by the static block below, so anything iterating it sees names
		 * in the order they are added; it holds 23 entries.
		 */
		static final List<String> PROPERTIES = new ArrayList<>();

		/**
		 * Unlike the other names in this group, it has no pg.gateway key. Its value goes into the
		 * bean XML through TENANT_ID_REGEX and TENANT_ID_FORMAT instead.
		 */
		static final String TENANT_ID_ENV = "apigw_elasticsearch_tenantId";

		/**
		 * Each remaining name here pairs with the pg.gateway key below that has the same suffix;
		 * for example HOSTS_ENV pairs with HOSTS.
		 */
		static final String HOSTS_ENV = "apigw_elasticsearch_hosts";
		static final String AUTOSTART_ENV = "apigw_elasticsearch_autostart";
		static final String USERNAME_ENV = "apigw_elasticsearch_http_username";
		/**
		 * The three password variable names in this group are public while the rest are
		 * package-private, so code outside the package can refer to them.
		 */
		public static final String PW_ENV = "apigw_elasticsearch_http_password";
		static final String KEEPALIVE_ENV = "apigw_elasticsearch_http_keepAlive";
		static final String KA_MAX_CON_ENV = "apigw_elasticsearch_http_keepAliveMaxConnections";
		static final String KA_MAX_CON_ROUTE_ENV = "apigw_elasticsearch_http_keepAliveMaxConnectionsPerRoute";
		static final String CONN_TIMEOUT_ENV = "apigw_elasticsearch_http_connectionTimeout";
		static final String SOCKET_TIMEOUT_ENV = "apigw_elasticsearch_http_socketTimeout";
		static final String MAXRETRY_TIMEOUT_ENV = "apigw_elasticsearch_http_maxRetryTimeout";
		static final String HTTPS_ENABLED_ENV = "apigw_elasticsearch_https_enabled";
		static final String KS_FILEPATH_ENV = "apigw_elasticsearch_https_keystoreFilepath";
		public static final String KS_PW_ENV = "apigw_elasticsearch_https_keystorePassword";
		static final String KS_ALIAS_ENV = "apigw_elasticsearch_https_keystoreAlias";
		static final String TS_FILEPATH_ENV = "apigw_elasticsearch_https_truststoreFilepath";
		public static final String TS_PW_ENV = "apigw_elasticsearch_https_truststorePassword";
		static final String HOSTNAME_VER_ENV = "apigw_elasticsearch_https_enforceHostnameVerification";
		static final String OUTBOUND_PROXY_ENABLE_ENV = "apigw_elasticsearch_outboundProxy_enabled";
		static final String OUTBOUND_PROXY_ALIAS_ENV = "apigw_elasticsearch_outboundProxy_alias";
		static final String SNIFF_ENABLE_ENV = "apigw_elasticsearch_sniff_enable";
		static final String SNIFF_TIME_INTERVAL_ENV = "apigw_elasticsearch_sniff_timeInterval";
		static final String CLIENT_HTTP_RESP_SIZE_ENV = "apigw_elasticsearch_clientHttpResponseSize";

		/**
		 * Keys written into config.properties through ES_PROP_FORMAT. With prefix "" and value
		 * "es:9200", the result is "pg.gateway.elasticsearch.hosts=es:9200". For a value of a
		 * single space, getPropertyText passes "#", giving "#pg.gateway.elasticsearch.hosts= ",
		 * which comments the line out.
		 */
		static final String HOSTS = "pg.gateway.elasticsearch.hosts";
		static final String AUTOSTART = "pg.gateway.elasticsearch.autostart";
		static final String USERNAME = "pg.gateway.elasticsearch.http.username";
		static final String PW = "pg.gateway.elasticsearch.http.password";
		static final String KEEPALIVE = "pg.gateway.elasticsearch.http.keepAlive";
		static final String KA_MAX_CON = "pg.gateway.elasticsearch.http.keepAlive.maxConnections";
		static final String KA_MAX_CON_ROUTE = "pg.gateway.elasticsearch.http.keepAlive.maxConnectionsPerRoute";
		static final String CONN_TIMEOUT = "pg.gateway.elasticsearch.http.connectionTimeout";
		static final String SOCKET_TIMEOUT = "pg.gateway.elasticsearch.http.socketTimeout";
		static final String MAXRETRY_TIMEOUT = "pg.gateway.elasticsearch.http.maxRetryTimeout";
		static final String HTTPS_ENABLED = "pg.gateway.elasticsearch.https.enabled";
		static final String KS_FILEPATH = "pg.gateway.elasticsearch.https.keystore.filepath";
		static final String KS_PW = "pg.gateway.elasticsearch.https.keystore.password";
		static final String KS_ALIAS = "pg.gateway.elasticsearch.https.keystore.alias";
		static final String TS_FILEPATH = "pg.gateway.elasticsearch.https.truststore.filepath";
		static final String TS_PW = "pg.gateway.elasticsearch.https.truststore.password";
		static final String HOSTNAME_VER = "pg.gateway.elasticsearch.https.enforceHostnameVerification";
		static final String OUTBOUND_PROXY_ENABLE = "pg.gateway.elasticsearch.outbound.proxy.enabled";
		static final String OUTBOUND_PROXY_ALIAS = "pg.gateway.elasticsearch.outbound.proxy.alias";
		static final String SNIFF_ENABLE = "pg.gateway.elasticsearch.sniff.enable";
		static final String SNIFF_TIME_INTERVAL = "pg.gateway.elasticsearch.sniff.timeInterval";
		static final String CLIENT_HTTP_RESP_SIZE = "pg.gateway.elasticsearch.client.http.response.size";
		static final String APIGW_ES_URL = "apigw.es.url";
		/**
		 * Scheme prefixes include the "://" separator, so a host string can be appended directly.
		 */
		static final String HTTP = "http://";
		static final String HTTPS = "https://";
		// {0} = ENV['install.root'], {1} = ENV['fullname']
		static final String ELASTICSEARCH_CONFIG_PATH = "%s/IntegrationServer/instances/%s/packages/WmAPIGateway/config/resources/elasticsearch/config.properties";
		// Format used to replace the tenantId value in the serialized xml definition of the bean
		static final String TENANT_ID_REGEX = "<bean id=\"tenantInfoProvider\" class=\"com.zallador.apigateway.core.init.TenantInfoProvider\">\\s*<property name=\"tenantId\" value=\".*?\">\\s*</property>";
		/**
		 * Replacement text for TENANT_ID_REGEX. The regex allows any whitespace between elements
		 * and matches any current value lazily. This format writes no whitespace, so after
		 * processPropertyRegex escapes a value such as "acme" and substitutes it, the bean becomes
		 * one line with value="acme".
		 */
		static final String TENANT_ID_FORMAT = "<bean id=\"tenantInfoProvider\" class=\"com.zallador.apigateway.core.init.TenantInfoProvider\"><property name=\"tenantId\" value=\"%s\"></property>";

		static {
			// Adding a name here is what puts a new variable on this group's list; a constant left
			// out is never looked up through the list.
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

	// contains constants which are only used for Kibana properties handling
	public static final class Kibana {
		private Kibana() {
			throw new IllegalStateException();
		}

		/**
		 * Mutable list filled by the static block below with the 8 Kibana variable names.
		 */
		static final List<String> PROPERTIES = new ArrayList<>();

		/**
		 * The dashboard variable pairs with DASHBOARD_REGEX and DASHBOARD_FORMAT, and the
		 * autostart variable appears next to APIGW_KIBANA_AUTOSTART; the others pair with the
		 * kibana.yml keys below.
		 */
		static final String KIBANA_DASHBOARD_ENV = "apigw_kibana_dashboardInstance";
		static final String KIBANA_AUTOSTART_ENV = "apigw_kibana_autostart";
		static final String KIBANA_ES_URL_ENV = "apigw_kibana_elasticsearch_hosts";
		static final String KIBANA_ES_USERNAME_ENV = "apigw_kibana_elasticsearch_username";
		public static final String KIBANA_ES_PW_ENV = "apigw_kibana_elasticsearch_password";
		static final String KIBANA_ES_SSL_CERT_ENV = "apigw_kibana_elasticsearch_sslCert";
		static final String KIBANA_ES_SSL_KEY_ENV = "apigw_kibana_elasticsearch_sslKey";
		static final String KIBANA_ES_SSL_CA_ENV = "apigw_kibana_elasticsearch_sslCA";

		/**
		 * kibana.yml keys written with KIBANA_PROP_FORMAT2, for example "elasticsearch.username:
		 * kibana". buildHostsValue can turn "a:9200,b:9200" into ["a:9200","b:9200"] for the
		 * list-valued hosts setting.
		 */
		static final String KIBANA_ES_URL = "elasticsearch.hosts";
		static final String KIBANA_ES_USERNAME = "elasticsearch.username";
		static final String KIBANA_ES_PW = "elasticsearch.password";
		static final String KIBANA_ES_SSL_CERT = "elasticsearch.ssl.cert";
		static final String KIBANA_ES_SSL_KEY = "elasticsearch.ssl.key";
		static final String KIBANA_ES_SSL_CA = "elasticsearch.ssl.ca";

		// {0} = ENV['install.root'], {1} = ENV['fullname']
		public static final String KIBANA_CONFIG_PATH = "%s/profiles/IS_%s/apigateway/dashboard/config/kibana.yml";

		/**
		 * Matches the dashboard entry whatever whitespace or line breaks separate its elements,
		 * and whatever dashboardInstance value it holds; the lazy .*? stops at the first closing
		 * quote.
		 */
		static final String DASHBOARD_REGEX = "<entry key=\"dashboard\">\\s*<map key-type=\"java.lang.String\">\\s*<entry key=\"dashboardInstance\" value=\".*?\"/>\\s*</map>\\s*</entry>";
		/**
		 * The escaped value fills %s, and the entry is rewritten without whitespace between
		 * elements, so a later run can still match it through the \s* parts of the regex.
		 */
		static final String DASHBOARD_FORMAT = "<entry key=\"dashboard\"><map key-type=\"java.lang.String\"><entry key=\"dashboardInstance\" value=\"%s\"/></map></entry>";
		static final String APIGW_KIBANA_AUTOSTART = "apigw.kibana.autostart";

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
	 * Cluster settings span Integration Server server.cnf keys, internal data store
	 * elasticsearch.yml keys, and wrapper and license file paths, each with its
	 * environment-variable name.
	 */
	public static final class Cluster {
	    private Cluster() {
	        throw new IllegalStateException();
	    }

	    /**
	     * Mutable list filled below with 11 names, including both the old and the new names from
	     * BACKWARD_COMPAT_MAP.
	     */
	    static final List<String> PROPERTIES = new ArrayList<>();

		// Names of supported environment variables which are used to modify OS configuration properties
		static final String CLUSTER_NAME_ENV = "apigw_cluster_name";
	    static final String CLUSTER_AWARE_ENV = "apigw_cluster_aware";
	    static final String CLUSTER_TSA_URLS_ENV = "apigw_cluster_tsaUrls";
	    static final String CLUSTER_SESS_TIMOUT_ENV = "apigw_cluster_sessTimeout";
	    static final String CLUSTER_SESS_ACTIONON_STARTUP_ERROR_ENV = "apigw_cluster_actionOnStartupError";
	    /**
	     * Older name; BACKWARD_COMPAT_MAP maps it to TERRACOTTA_FILE_PROPERTY_NEW.
	     */
	    static final String CLUSTER_TERRACOTTA_FILE_ENV = "apigw_terracotta_license_filename";
	    static final String CLUSTER_ES_CLUSTER_NAME_ENV = "apigw_cluster_esClusterName";
	    /**
	     * Older name; BACKWARD_COMPAT_MAP maps it to DISCOVERY_SEED_HOSTS_ENV.
	     */
	    static final String DISCOVERY_UNICAST_HOSTS_ENV = "apigw_discovery_zen_ping_unicast_hosts";
	    static final String CLUSTER_INITIAL_MASTER_NODES_ENV = "apigw_cluster_initialMasterNodes";

		static final String TERRACOTTA_FILE_PROPERTY_NEW = "apigw_cluster_terracottaLicenseFileName";
	    static final String DISCOVERY_SEED_HOSTS_ENV = "apigw_cluster_discoverySeedHosts";
	    /**
	     * elasticsearch.yml keys for the internal data store. NODE_NAME has no matching
	     * environment variable in this group.
	     */
	    static final String ES_CLUSTER_NAME = "cluster.name";
	    static final String DISCOVERY_SEED_HOSTS = "discovery.seed_hosts";
	    static final String CLUSTER_INITIAL_MASTER_NODES = "cluster.initial_master_nodes";
	    static final String NODE_NAME = "node.name";

		// server.cnf
	    static final String WATT_SERVER_CLUSTER_AWARE = "watt.server.cluster.aware";
	    /**
	     * server.cnf keys, each paired with the cluster variable of the same meaning above.
	     */
	    static final String WATT_SERVER_CLUSTER_NAME = "watt.server.cluster.name";
	    static final String WATT_SERVER_CLUSTER_TSA_URLS = "watt.server.cluster.tsaURLs";
	    static final String WATT_SERVER_CLUSTER_SESS_TIMEOUT = "watt.server.cluster.SessTimeout";
	    static final String WATT_SERVER_CLUSTER_ACTIONON_STARTUP_ERROR = "watt.server.cluster.action.errorOnStartup";
	    public static final String WATT_SERVER_TERRACOTTA_PATH = "watt.server.terracotta.license.path";

		static final String APIGATEWAY_TSA_CLUSTER = "APIGatewayTSAcluster";
		// {0} = ENV['install.root'], {1} = ENV['fullname']
	    static final String IS_SERVER_CNF_PATH = "%s/IntegrationServer/instances/%s/config/server.cnf";
	    /**
	     * Takes a single argument, the install root; no instance name appears in this path.
	     */
	    static final String INTERNAL_ES_CONFIG_PATH = "%s/InternalDataStore/config/elasticsearch.yml";

	    static final String CUSTOM_WRAPPER_PATH = "%s/profiles/IS_%s/configuration/custom_wrapper.conf";
	    /**
	     * The second argument is a license file name, not an instance name; "/opt/sag" and
	     * "lic.key" give "/opt/sag/common/conf/lic.key".
	     */
	    public static final String TERRACOTTA_FILE_PATH = "%s/common/conf/%s";

	    static final String WRAPPER_JAVA_ADDITIONAL = "wrapper.java.additional.";
	    static final String TEST_CLUSTER_WITH_DERBY = "-Dtest.cluster.withDerby=true";
	    /**
	     * Built by concatenation into "wrapper.java.additional.%s=-Dtest.cluster.withDerby=true";
	     * formatting it with 5 gives "wrapper.java.additional.5=-Dtest.cluster.withDerby=true".
	     */
	    static final String WRAPPER_TEST_CLUSTER_WITH_DERBY_FORMAT = WRAPPER_JAVA_ADDITIONAL + "%s=" + TEST_CLUSTER_WITH_DERBY;

	    static {
	        // Old and new names are both listed, so a lookup that walks this list finds a value
	        // set under either spelling.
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
// contains constants which are only used for Filebeat properties handling
    public static final class Filebeat {
        /**
         * Filebeat variable names; all members of this group are public.
         */
        public static final String OUTPUT_ES_HOSTS_ENV = "apigw_filebeat_output_elasticsearch_hosts";
        public static final String OUTPUT_ES_USERNAME_ENV = "apigw_filebeat_output_elasticsearch_username";
        public static final String OUTPUT_ES_PW_ENV = "apigw_filebeat_output_elasticsearch_password";
        public static final String OUTPUT_ES_SSL_CA_ENV = "apigw_filebeat_output_elasticsearch_sslCA";
        public static final String OUTPUT_ES_SSL_CERT_ENV = "apigw_filebeat_output_elasticsearch_sslCert";
        public static final String OUTPUT_ES_SSL_KEY_ENV = "apigw_filebeat_output_elasticsearch_sslKey";

        // filebeat configuration file
        public static final String FB_OUTPUT_ES = "output.elasticsearch";
        /**
         * Keys that sit under FB_OUTPUT_ES in filebeat_apigateway.yml.
         */
        public static final String FB_HOSTS = "hosts";
        public static final String FB_PROTOCOL = "protocol";
        public static final String FB_USERNAME = "username";
        public static final String FB_PW = "password";
        public static final String FB_SSL_CA = "ssl.certificate_authorities";
        public static final String FB_SSL_CERT = "ssl.certificate";
        public static final String FB_SSL_KEY = "ssl.key";

        // {0} = ENV['install.root'], {1} = ENV['fullname']
        public static final String FILEBEAT_CONFIG_PATH = "%s/profiles/IS_%s/apigateway/filebeat/filebeat_apigateway.yml";

        /**
         * Declared after the fields, but it blocks instantiation just as in the other groups.
         */
        private Filebeat() {
            throw new IllegalStateException();
        }
        /**
         * Unlike the other groups' ArrayLists, this list is built in place and wrapped as
         * unmodifiable, so calling add on it throws UnsupportedOperationException. It holds the 6
         * Filebeat variable names.
         */
        public static final List<String> PROPERTIES = Collections.unmodifiableList(Arrays.asList(
                Filebeat.OUTPUT_ES_HOSTS_ENV,
                Filebeat.OUTPUT_ES_USERNAME_ENV,
                Filebeat.OUTPUT_ES_PW_ENV,
                Filebeat.OUTPUT_ES_SSL_CA_ENV,
                Filebeat.OUTPUT_ES_SSL_CERT_ENV,
                Filebeat.OUTPUT_ES_SSL_KEY_ENV));
    }
}
