/*
 * Rewrites the analytics data store properties file of one Integration Server instance with values
 * taken from the environment. The base class's readUserProperties fills userProperties and
 * propertyCount. processUserProperties then returns at once if nothing was counted. Otherwise it
 * defaults sniffing off when hosts are given, reads the file as lines, and builds a map from each
 * file key to its replacement text. It replaces the matching lines in place and writes the list
 * back to the same path. The https flag is put into userProperties as false when the object is
 * built.
 */
package com.zallador.apigateway.tools.docker;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ModifyAnalyticsDataStoreProperties extends AbstractModifyProperties {

    private String analyticsDataStoreConfigPath;

    public ModifyAnalyticsDataStoreProperties(String sagHome, String instance, IToolsLogger toolLogger) {
        super(toolLogger);
        // Built only from sagHome and instance; the file is not checked here, so a missing file
        // surfaces later as an IOException from processUserProperties.
        this.analyticsDataStoreConfigPath = String.format(
                "%s/IntegrationServer/instances/%s/packages/WmAPIGateway/config/resources/elasticsearch/analyticsds.properties",
                sagHome, instance);
        // Put into the map at construction, before any environment values are read, so the https
        // key starts out as "false".
        this.userProperties.put("apigw_analyticsDataStore_https_enabled", Boolean.FALSE.toString());
    }

    @Override
    protected List<String> getPropertyList() {
        return Constants.AnalyticsDataStore.PROPERTIES;
    }

    @Override
    protected void readUserProperties(Map<String, String> env) {
        // The base read runs first, so propertyCount and the hosts key checked in the log line
        // already hold values from env.
        super.readUserProperties(env);
        ModifyExternalProperties.log(this.logger, "readAnalyticsDataStoreProperties", this.propertyCount,
                "hosts? " + this.userProperties.containsKey("apigw_analyticsDataStore_hosts"));
    }

    @Override
    protected void processUserProperties() throws IOException {

        // When the base read counted nothing, the file is neither read nor written, and the sniff
        // default below is not applied.
        if (this.propertyCount == 0) {
            return;
        }

        ModifyExternalProperties.log(this.logger, "processAnalyticsDataStoreProperties", this.analyticsDataStoreConfigPath);
        
        // Example: hosts "es1:9200" with no sniff value stores "false", so the
        // apigw.analytics.ds.sniff.enable line is written as false; an explicit sniff value is
        // kept as given.
        if (!Utils.isEmpty(this.userProperties.get("apigw_analyticsDataStore_hosts")) && Utils.isEmpty(this.userProperties.get("apigw_analyticsDataStore_sniff_enable"))) {
        	this.userProperties.put("apigw_analyticsDataStore_sniff_enable", "false");
        }

        // The sniff default must be set before getFilePropertyValueMap runs, because that map is
        // built from the current userProperties.
        List<String> fileContent = Utils.readAllLines(this.analyticsDataStoreConfigPath);
        Map<String, String> propertyMap = getFilePropertyValueMap();

        // fileContent is written back without being reassigned, so the replacements made here are
        // what reach the file.
        replacePropertyLines(fileContent, propertyMap);

        Utils.writeToFile(fileContent, this.analyticsDataStoreConfigPath);

    }

    /**
     * Maps each apigw.analytics.ds.* key in the file to the text built from its underscore-named
     * user property. There are 22 pairs, and each key must match the file's key exactly for its
     * line to be found.
     */
    private Map<String, String> getFilePropertyValueMap() {
        Map<String, String> resultMap = new HashMap<>();

        resultMap.put("apigw.analytics.ds.hosts", getESPropertyText("apigw_analyticsDataStore_hosts", "apigw.analytics.ds.hosts"));
        resultMap.put("apigw.analytics.ds.http.keepAlive", getESPropertyText("apigw_analyticsDataStore_http_keepAlive", "apigw.analytics.ds.http.keepAlive"));
        resultMap.put("apigw.analytics.ds.http.connectionTimeout", getESPropertyText("apigw_analyticsDataStore_http_connectionTimeout", "apigw.analytics.ds.http.connectionTimeout"));
        resultMap.put("apigw.analytics.ds.http.socketTimeout", getESPropertyText("apigw_analyticsDataStore_http_socketTimeout", "apigw.analytics.ds.http.socketTimeout"));
        resultMap.put("apigw.analytics.ds.http.maxRetryTimeout", getESPropertyText("apigw_analyticsDataStore_http_maxRetryTimeout", "apigw.analytics.ds.http.maxRetryTimeout"));
        resultMap.put("apigw.analytics.ds.http.keepAlive.maxConnections", getESPropertyText("apigw_analyticsDataStore_http_keepAliveMaxConnections", "apigw.analytics.ds.http.keepAlive.maxConnections"));
        resultMap.put("apigw.analytics.ds.http.keepAlive.maxConnectionsPerRoute", getESPropertyText("apigw_analyticsDataStore_http_keepAliveMaxConnectionsPerRoute", "apigw.analytics.ds.http.keepAlive.maxConnectionsPerRoute"));
        resultMap.put("apigw.analytics.ds.http.username", getESPropertyText("apigw_analyticsDataStore_http_username", "apigw.analytics.ds.http.username"));
        resultMap.put("apigw.analytics.ds.http.password", getESPropertyText("apigw_analyticsDataStore_http_password", "apigw.analytics.ds.http.password"));
        resultMap.put("apigw.analytics.ds.https.keystore.filepath", getESPropertyText("apigw_analyticsDataStore_https_keystoreFilepath", "apigw.analytics.ds.https.keystore.filepath"));
        resultMap.put("apigw.analytics.ds.https.truststore.filepath", getESPropertyText("apigw_analyticsDataStore_https_truststoreFilepath", "apigw.analytics.ds.https.truststore.filepath"));
        resultMap.put("apigw.analytics.ds.https.keystore.password", getESPropertyText("apigw_analyticsDataStore_https_keystorePassword", "apigw.analytics.ds.https.keystore.password"));
        resultMap.put("apigw.analytics.ds.https.keystore.alias", getESPropertyText("apigw_analyticsDataStore_https_keystoreAlias", "apigw.analytics.ds.https.keystore.alias"));
        resultMap.put("apigw.analytics.ds.https.truststore.password", getESPropertyText("apigw_analyticsDataStore_https_truststorePassword", "apigw.analytics.ds.https.truststore.password"));
        resultMap.put("apigw.analytics.ds.https.enabled", getESPropertyText("apigw_analyticsDataStore_https_enabled", "apigw.analytics.ds.https.enabled"));
        resultMap.put("apigw.analytics.ds.outbound.proxy.enabled", getESPropertyText("apigw_analyticsDataStore_outboundProxy_enabled", "apigw.analytics.ds.outbound.proxy.enabled"));
        resultMap.put("apigw.analytics.ds.outbound.proxy.alias", getESPropertyText("apigw_analyticsDataStore_outboundProxy_alias", "apigw.analytics.ds.outbound.proxy.alias"));
        resultMap.put("apigw.analytics.ds.https.enforce.hostname.verification", getESPropertyText("apigw_analyticsDataStore_https_enforceHostnameVerification", "apigw.analytics.ds.https.enforce.hostname.verification"));
        resultMap.put("apigw.analytics.ds.sniff.enable", getESPropertyText("apigw_analyticsDataStore_sniff_enable", "apigw.analytics.ds.sniff.enable"));
        resultMap.put("apigw.analytics.ds.sniff.timeInterval", getESPropertyText("apigw_analyticsDataStore_sniff_timeInterval", "apigw.analytics.ds.sniff.timeInterval"));
        resultMap.put("apigw.analytics.ds.client.http.response.size", getESPropertyText("apigw_analyticsDataStore_clientHttpResponseSize", "apigw.analytics.ds.client.http.response.size"));
        resultMap.put("apigw.analytics.ds.tenantId", getESPropertyText("apigw_analyticsDataStore_tenantId", "apigw.analytics.ds.tenantId"));

        return resultMap;
    }

    /**
     * Uses the key=value format with an equals sign; the cluster class uses a "key: value" format
     * for YAML instead.
     */
    private String getESPropertyText(String envVariable, String propertyInFile) {
        return getPropertyText(envVariable, propertyInFile, "%s%s=%s");
    }
}
