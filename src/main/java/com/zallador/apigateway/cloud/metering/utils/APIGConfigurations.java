/*
 * Wraps one java.util.Properties that is loaded once in the constructor, first from the file at
 * the given path and, if that leaves it empty, from /apigcloud.properties on the classpath. Each
 * getter reads its key from that same object at call time, so nothing is cached. String getters
 * return null for a missing key unless they name a default, and the int and boolean getters parse
 * the text and fall back to a fixed default. No method in this class reads the public constants.
 */
package com.zallador.apigateway.cloud.metering.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Reads the API Gateway cloud configuration properties, such as file paths
 * and replacement values.
 */
public class APIGConfigurations {
    
    /**
     * The getters never look up these dotted names; for example, getTenantId reads the key
     * tenantId, not apigw.tenantId.
     */
    public static final String TENANT_PROP_NAME             = "apigw.tenantId";

    public static final String AUTHPRIORITY_PROP_NAME       = "apigw.auth.priority";
    
    public static final String SESSIONIGNORE_PROP_NAME      = "apigw.session.url.ignore";

    public static final String CLOUDENABLED_PROP_NAME       = "apigw.auth.cloud.enabled";
    
    public static final String CLOUDREDIRECT_PROP_NAME      = "apigw.auth.cloud.redirect";

    public static final String KIBANAAUTOSTART_PROP_NAME    = "apigw.kibana.autostart";

    public static final String IS_ES_AUTOSTART_PROP_NAME    = "pg.gateway.elasticsearch.autostart";

    /**
     * Prefixes ending in ': ' follow a 'key: value' line form. The two leading spaces here and in
     * KIBANA_ES_URL are part of the text, so they only match a line indented the same way.
     */
    public static final String KIBANA_SERVER_PORT_PROP_NAME = "  server.port: ";

    public static final String EDS_CLUSTERNAME_PROP_NAME    = "cluster.name: ";

    public static final String EDS_NODENAME_PROP_NAME       = "node.name: ";

    public static final String EDS_NETWORKHOST_PROP_NAME    = "network.host: ";

    public static final String EDS_PATH_REPO_PROP_NAME      = "path.repo: ";

    public static final String KIBANA_ES_URL                = "  elasticsearch.url: ";

    /**
     * A tab, then a quoted key followed by ' : ', which is the shape of a member line in JSON
     * text, stopping just before the value.
     */
    public static final String SERVICE_LOCAL_ES_SERVERURL   = "\t\"elasticSearchServerURI\" : ";

    public static final String SERVICE_LOCAL_ES_CLUSTERNAME = "\t\"elasticSearchClusterName\" : ";

    /**
     * Prefixes ending in '=' follow the 'key=value' form, with no spaces around the sign.
     */
    public static final String HTTPS_PID_KEYSTORE_PROP_NAME = "keystoreFile=";

    public static final String HTTPS_PID_KEYSTORE_PASS_PROP_NAME = "@secure.keystorePass=";

    public static final String HTTPS_PID_PORT_PROP_NAME = "port=";
    
    public static final String IS_BASE_URL_PROP_NAME = "apigw.is.base.url";
    
    public static final String ES_URL_PROP_NAME = "apigw.es.url";
    
    public static final String GTW_ES_XML_PLACEHOLDER = "changeit";
    
    public static final String GW_DOMAIN_NAME = "apigw_domain";

    private Properties prop = new Properties();

    /**
     * A missing or unreadable file never makes this throw: both failures are printed, and the
     * classpath fallback is then tried. A null path still fails, because new File(null) throws
     * NullPointerException.
     */
    public APIGConfigurations( String path ) {
        System.out.println("Found prop file at : " + path);
        try ( FileInputStream fis = new FileInputStream(new File(path)) ) {
            this.prop.load(fis);
            System.out.println("Loaded props");
        } catch (FileNotFoundException e) {
            System.out.println("File not found at location = " + path);
            e.printStackTrace();
        } catch (IOException e) {
            System.out.println("Unable to load props at " + path);
            e.printStackTrace();
        }

        // If nothing was loaded from the given path, fall back to the apigcloud.properties on the classpath
        if (this.prop.isEmpty()) {
            // This runs only when prop is empty. A file holding even one key, whether or not any
            // getter uses it, means the classpath copy is never read. Keys loaded before a failure
            // partway through load also keep this fallback from running.
            try ( InputStream is = getClass().getResourceAsStream("/apigcloud.properties")) {
                // getResourceAsStream returns null when the resource is not on the classpath; prop
                // then stays empty, and every getter returns its default or null.
                if (is != null) {
                    System.out.println("apigcloud props stream not null");
                    this.prop.load(is);
                }
                System.out.println("apigcloud.properties loaded");
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

    }

    public String getTenantId() {
        return this.prop.getProperty("tenantId");
    }

    public String getTypeOfEnvironment() {
        return this.prop.getProperty("type_of_environment");
    }

    public String getFreeForeverTransactionLimit() {
        return this.prop.getProperty("free_forever_transaction_limit");
    }

    public String getRedirectURLValue() {
        return this.prop.getProperty("apig_redirecturl_val");
    }

    /**
     * Returns the live object, not a copy, so a caller's setProperty changes what every getter
     * here returns.
     */
    public Properties getAllProperties() {
        return this.prop;
    }

    public String getUiConfigFilePath() {
        return this.prop.getProperty("ui_config_file_path");
    }

    public String getISJassConfFilePath() {
        return this.prop.getProperty("is_jass_cnf_file_path");
    }

    public String getSourcessopidFilePath() {
        return this.prop.getProperty("source_sso_pid_file_path");
    }

    public String getTargetssopidFilePath() {
        return this.prop.getProperty("target_sso_pid_file_path");
    }

    public String getGatewayCoreXmlFilePath(){
        return this.prop.getProperty("apig_core_bean_file_path");
    }

    public String getGatewayISXmlFilePath(){
        return this.prop.getProperty("apig_is_bean_file_path");
    }

    public String getGatewayRuntimeXmlFilePath(){
        return this.prop.getProperty("apig_runtime_bean_file_path");
    }

    public String getSourceKeystoreFilePath() {
        return this.prop.getProperty("source_keystore_file_path");
    }

    public String getTargetKeystoreFilePath() {
        return this.prop.getProperty("target_keystopre_file_path");
    }

    public String getSourceTruststoreFilePath() {
        return this.prop.getProperty("source_truststore_file_path");
    }

    public String getTargetTruststoreFilePath() {
        return this.prop.getProperty("target_truststore_file_path");
    }

    public String getEsConfigFilePath() {
        return this.prop.getProperty("is_es_config_file_path");
    }

    public String getKibanaFilePath() {
        return this.prop.getProperty("kibana_file_path");
    }

    public String getKibanaPortNumberValue() {
        return this.prop.getProperty("kibana_port_val");
    }

    public String getElasticSearchYmlFilePath() {
        return this.prop.getProperty("elasticsearch_yml_file_path");
    }

    public String getEdsClusterNameValue() {
        return this.prop.getProperty("eds_clustername_val");
    }

    public String getEdsNodeNameValue() {
        return this.prop.getProperty("eds_nodename_val");
    }

    public String getEdsNetworkHostValue() {
        return this.prop.getProperty("eds_networkHost_val");
    }

    /**
     * Wraps the value as a one-item list in single quotes: eds_pathrepo_val=/data/snap gives
     * ['/data/snap']. A missing key is joined in as the text null, giving ['null'] rather than
     * null.
     */
    public String getEdsPathRepoValue() {
        return "['" + this.prop.getProperty("eds_pathrepo_val") + "']";
    }

    public String getServiceLocalEdsFilePath() {
        return this.prop.getProperty("service_local_eds_json_file_path");
    }

    public String getESKibanaUrlValue() {
        return this.prop.getProperty("es_kibana_url_val");
    }

    public String getServiceLocalESUrlValue() {
        return this.prop.getProperty("service_local_esurl_val");
    }

    public String getHttpsPidFilePath() {
        return this.prop.getProperty("https_pid_file_path");
    }

    public String getHttpsPidKeystoreFileValue() {
        return this.prop.getProperty("https_pid_file_keystoreFile_val");
    }

    public String getHttpsPidKeystorePassValue() {
        return this.prop.getProperty("https_pid_file_keystorePass_val");
    }

    public String getHttpsPidPortValue() {
        return this.prop.getProperty("https_pid_file_port_val");
    }

    public String getTargetApigCloudFilePath() {
        return this.prop.getProperty("target_apigcloud_file_path");
    }

    public String getSourceApigCloudFilePath() {
        return this.prop.getProperty("source_apigcloud_file_path");
    }

    public String getKibanaAutoStratValue() {
        return this.prop.getProperty("kibana_autostart_val");
    }

    public String getAuthPriorityValue() {
        return this.prop.getProperty("authpriority_prop_val");
    }

    public String getElasticSearchAutoStartValue() {
        return this.prop.getProperty("elasticsearch_autostart_val");
    }

    public String getIsBaseUrlPropValue() {
        return this.prop.getProperty("is_base_url_val");
    }
    
    public String getEsUrlPropValue() {
        return this.prop.getProperty("es_url_val");
    }
    
    /**
     * Adds ':' and the port only when external_es_port is set and non-empty. For example, host
     * eshost with port 9200 gives eshost:9200, and with no port it gives just eshost. A missing
     * host becomes the text null in the result.
     */
    public String getGlobalEsUrl(){
    	return getGlobalEsHost() + (neitherNullNorEmpty(getGlobalEsPort()) ? (":" + getGlobalEsPort()) : "") ;
    }
    
    public String getGlobalEsHost(){
    	return this.prop.getProperty("external_es_hostname");
    }
    
    public String getGlobalEsPort(){
    	return this.prop.getProperty("external_es_port");
    }
    
    public String getGlobalIndexName(){
    	return this.prop.getProperty("external_es_index_metering");
    }
    
    /**
     * Uses Integer.parseInt, so text such as 3s, or a value with trailing spaces (which Properties
     * keeps), throws NumberFormatException. The 3000 default applies only when the key is missing
     * or empty.
     */
    public int getGlobalEsSocketTimeout(){
    	String intReturnVal = this.prop.getProperty("external_es_http_socketTimeout");
    	return neitherNullNorEmpty(intReturnVal) ? Integer.parseInt(intReturnVal) : 3000;
    }
    
    public int getGlobalEsHTTPmaxRetryTimeout(){
    	String intReturnVal =this.prop.getProperty("external_es_http_maxRetryTimeout");
    	return neitherNullNorEmpty(intReturnVal) ? Integer.parseInt(intReturnVal) : 3000;
    }
    
    /**
     * A missing or empty key gives an empty string, never null, so callers can concatenate or
     * compare without a null check.
     */
    public String getCustomerName(){
    	String strReturnVal = this.prop.getProperty("customer_name");
    	return neitherNullNorEmpty(strReturnVal) ? strReturnVal : "";
    }
    public String getStageName(){
    	String strReturnVal = this.prop.getProperty("apigw_subdomain_name");
    	return neitherNullNorEmpty(strReturnVal) ? strReturnVal : "";
    }

    /**
     * The value is returned as text without parsing, so any value, such as yes, passes through
     * unchanged; only a missing or empty key gives false.
     */
    public String getGlobalEnableHostNameVerification(){
    	String strReturnVal = this.prop.getProperty("external_es_httpsEnforce_hostname_verification");
    	return neitherNullNorEmpty(strReturnVal) ? strReturnVal : "false";
    }
    
    /**
     * Defaults to 40 when unset. A present value is parsed as it stands, with no unit conversion
     * or range check, so 0 or a negative number passes through.
     */
    public int getGlobalConnectionTimeoutInMilliSeconds() {
        String intReturnVal = this.prop.getProperty("external_es_http_connectionTimeout");
        return neitherNullNorEmpty(intReturnVal) ? Integer.parseInt(intReturnVal) : 40;
        
    }
    
    /**
     * Defaults to 15 when unset; non-numeric text throws NumberFormatException.
     */
    public int getMaxNumOfPersistentConnectionPerRoute() {
        String intReturnVal = this.prop.getProperty("external_es_httpKeepAlive_maxConnectionsPerRoute");
        return neitherNullNorEmpty(intReturnVal) ? Integer.parseInt(intReturnVal) : 15;
    }
    
    /**
     * Boolean.parseBoolean never throws: true in any letter case gives true, and any other text,
     * such as yes or 1, gives false, the same as the default.
     */
    public boolean getGlobalEnableKeepAlive() {
        String intReturnVal = this.prop.getProperty("external_es_http_keepAlive");
        return neitherNullNorEmpty(intReturnVal) ? Boolean.parseBoolean(intReturnVal) : false;
    }
    
    public int getGlobalMaxESWaitAtStartUpInSeconds() {
        String intReturnVal = this.prop.getProperty("external_es_start_maxwait");
        return neitherNullNorEmpty(intReturnVal) ? Integer.parseInt(intReturnVal) : 40;
    }
    
    /**
     * Defaults to 50. This key has no PerRoute suffix, so it is set separately from the limit read
     * by getMaxNumOfPersistentConnectionPerRoute.
     */
    public int getGlobalEsHTTPKeepAliveMaxConnections(){
    	String intReturnVal =this.prop.getProperty("external_es_http_keepAlive_maxConnections");
    	return neitherNullNorEmpty(intReturnVal) ? Integer.parseInt(intReturnVal) : 50;
    }

    /**
     * Like getSSLEnabled, this returns the raw text, with the string false as the default.
     */
    public String getGlobalSniffEnabled(){
    	String strReturnVal = this.prop.getProperty("external_es_sniff_enable");
        return neitherNullNorEmpty(strReturnVal) ? strReturnVal : "false";
    }

    /**
     * Defaults to 60000, which is 60 seconds if read in milliseconds as the name says.
     */
    public int getGlobalSniffTimeIntervalInMilliSeconds(){
    	String intReturnVal =this.prop.getProperty("external_es_sniff_timeInterval");
        return neitherNullNorEmpty(intReturnVal) ? Integer.parseInt(intReturnVal) : 60000;
    }

    public String getSSLEnabled(){
    	String strReturnVal =this.prop.getProperty("external_es_ssl_enable");
    	return neitherNullNorEmpty(strReturnVal) ? strReturnVal : "false";
    }

    /**
     * Returns -1 when the key is unset or empty, a value that no heap size takes. A present value
     * is parsed without a range check.
     */
    public int getHeapSize(){
    	String inReturnVal =this.prop.getProperty("external_es_heap_size_mb");
    	return neitherNullNorEmpty(inReturnVal) ? Integer.parseInt(inReturnVal) : -1;
    }

    public String getGatewayEsXmlFilePath(){
        return this.prop.getProperty("apig_es_xml_file_path");
    }
    
    public String getGatewatEsXmlValue(){
        return this.prop.getProperty("apig_es_xml_replace_val");
    }
    
    public String getKibanaDashboardInstaceValue() {
        return this.prop.getProperty("kibana_dashboard_instance_val");
    }
    
    public String getPortalGatewayBaseInstanceValue() {
        return this.prop.getProperty("portal_gateway_base_url_val");
    }
    
    /**
     * Although the name starts with is, this returns the raw String, or null when the key is
     * missing; it does no parsing and applies no default.
     */
    public String isTransactionEnabled() {
        return this.prop.getProperty("transaction_license_enabled");
    }
    
    public String getTransactionLimit() {
        return this.prop.getProperty("transaction_limit");
    }
    
    public String getGatewayDomainName() {
        return this.prop.getProperty("apigw_domain");
    }
    
    public String getLogBackupS3Bucket() {
        return this.prop.getProperty("logs_s3_bucket");
    }

    /**
     * True only for a non-null string with at least one character. Text made only of spaces counts
     * as present, so a value of '  ' reaches Integer.parseInt and throws.
     */
    private static boolean neitherNullNorEmpty(final String inStr) {
		return inStr != null && inStr.length() > 0;
	}
}
