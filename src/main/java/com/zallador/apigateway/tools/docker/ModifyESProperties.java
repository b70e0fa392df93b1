/*
 * Applies Elasticsearch connection settings from user properties to four gateway files: the
 * Elasticsearch config.properties, the tenant bean in gateway-core.xml, the dashboard kibana.yml
 * and uiconfiguration.properties. processUserProperties fills autostart and sniffing defaults and
 * rewrites config.properties from a map of name=value lines. It then runs the XML, YAML and UI
 * steps in that order. Every step reads the shared userProperties map, which the constructor seeds
 * with https disabled. Nothing is written when no Elasticsearch property was read.
 */
package com.zallador.apigateway.tools.docker;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ModifyESProperties extends AbstractModifyProperties {

    private String esConfigPath;
    private String uiConfigPath;
    private String internalKibanaConfigPath;
    private String gwCoreBeansPath;

    /**
     * Derives all four paths from sagHome and instancePath; for instance default,
     * uiconfiguration.properties lands under profiles/IS_default/apigateway/config.
     */
    public ModifyESProperties(String sagHome, String instancePath, IToolsLogger logger) {
        super(logger);
        esConfigPath = String.format("%s/IntegrationServer/instances/%s/packages/WmAPIGateway/config/resources/elasticsearch/config.properties", sagHome, instancePath);
        uiConfigPath = String.format("%s/profiles/IS_%s/apigateway/config/uiconfiguration.properties", sagHome, instancePath);
        internalKibanaConfigPath = String.format("%s/profiles/IS_%s/apigateway/dashboard/config/kibana.yml", sagHome, instancePath);
        gwCoreBeansPath = String.format("%s/IntegrationServer/instances/%s/packages/WmAPIGateway/config/resources/beans/gateway-core.xml", sagHome, instancePath);

        // Default, for the docker image, is false
        userProperties.put("apigw_elasticsearch_https_enabled", Boolean.FALSE.toString());

    }

    @Override
    protected List<String> getPropertyList() {
        return Constants.Elasticsearch.PROPERTIES;
    }

    @Override
    protected void readUserProperties(Map<String, String> properties) {
        super.readUserProperties(properties);
        
        // The hosts flag logged here is what later decides the autostart and sniff defaults and
        // whether the UI URL is written.
        ModifyExternalProperties.log(logger, "readElasticSearchProperties", propertyCount, "hosts? " + userProperties.containsKey("apigw_elasticsearch_hosts"));
    }

    @Override
    protected void processUserProperties() throws IOException {
        if (propertyCount == 0)
            return;

        ModifyExternalProperties.log(logger,"processElasticsearchProperties", esConfigPath);
        // Default for autostart and sniffer enable is false, if ES hosts are provided
        if (!Utils.isEmpty(userProperties.get("apigw_elasticsearch_hosts"))) {
            // Only empty values are filled, so explicit user choices for autostart or sniffing are
            // kept.
            if (Utils.isEmpty(userProperties.get("apigw_elasticsearch_autostart")))
                userProperties.put("apigw_elasticsearch_autostart", "false");
            if (Utils.isEmpty(userProperties.get("apigw_elasticsearch_sniff_enable")))
                userProperties.put("apigw_elasticsearch_sniff_enable", "false");
        }

        // The defaults above must be in userProperties before this map is built, since every map
        // value is read from there.
        List<String> lines = Utils.readAllLines(esConfigPath);
        Map<String, String> esPropertyValueMap = getFilePropertyValueMap();
        replacePropertyLines(lines, esPropertyValueMap);
        Utils.writeToFile(lines, esConfigPath);

        // The pattern allows any whitespace (\s*) between the bean and property tags and matches
        // the current tenantId lazily. The replacement puts the bean opening and the property on
        // one line, carrying the user's value.
        processPropertyRegex("apigw_elasticsearch_tenantId", gwCoreBeansPath,
                             "<bean id=\"tenantInfoProvider\" class=\"com.zallador.apigateway.core.init.TenantInfoProvider\">\\s*<property name=\"tenantId\" value=\".*?\">\\s*</property>",
                             "<bean id=\"tenantInfoProvider\" class=\"com.zallador.apigateway.core.init.TenantInfoProvider\"><property name=\"tenantId\" value=\"%s\"></property>");
        processKibanaYamlProperties();
        processUiConfigProperties();
    }


    private void processUiConfigProperties() throws IOException {
        // Repeats the caller's check, so a direct call with nothing read also does nothing.
        if (propertyCount == 0)
            return;

        // If ES hosts are provided, return the explicitly provided either http or https transport type
        boolean hasEsUrl = false;
        String esUrlText = "";
        String hosts = userProperties.get("apigw_elasticsearch_hosts");

        if (!Utils.isEmpty(hosts)) {
            String firstHost = hosts.split(",")[0];
            if (!Utils.isEmpty(firstHost)) {
                String protocol = "true".equals(userProperties.get("apigw_elasticsearch_https_enabled")) ? "https://" : "http://";
                esUrlText = "apigw.es.url = " + protocol + firstHost;
            }
        }
        ModifyExternalProperties.log(logger, "processUiConfigProperties", uiConfigPath, esUrlText);
        
        List<String> lines = Utils.readAllLines(uiConfigPath);
        for (int i=0; i<lines.size(); i++) {
            String line = lines.get(i);

            // Every line containing apigw.es.url is replaced, commented or not, since contains
            // matches anywhere in the line.
            if (line.contains("apigw.es.url") && !Utils.isEmpty(userProperties.get("apigw_elasticsearch_hosts"))) {
                lines.set(i, esUrlText);
                hasEsUrl = true;
            }
        }
        // Appended only when no line matched, so after writing the key appears at least once.
        if (!hasEsUrl && !Utils.isEmpty(userProperties.get("apigw_elasticsearch_hosts"))) {
            lines.add(esUrlText);
        }

        Utils.writeToFile(lines, uiConfigPath);
    }


    /**
     * Rewrites elasticsearch.username and elasticsearch.password in kibana.yml, keeping the
     * indentation the file already uses.
     */
    private void processKibanaYamlProperties() throws IOException {
        // Runs only when a property that kibana.yml holds was read.
        if (getProperty("apigw_elasticsearch_http_username") == null && getProperty("apigw_elasticsearch_http_password") == null)
            return;

        List<String> lines = Utils.readAllLines(internalKibanaConfigPath);
        // The indent found here sits between getPropertyText's leading text and the key; for a
        // two-space indent this gives '<lead>  elasticsearch.username: <value>'.
        String spaces = determineIndentationSpaces(lines);
        String propertyFormat = "%s" + spaces + "%s: %s";

        Map<String, String> resultMap = new HashMap<>();
        resultMap.put("elasticsearch.username", getPropertyText("apigw_elasticsearch_http_username", "elasticsearch.username", propertyFormat));
        resultMap.put("elasticsearch.password", getPropertyText("apigw_elasticsearch_http_password", "elasticsearch.password", propertyFormat));

        replacePropertyLines(lines, resultMap);
        Utils.writeToFile(lines, internalKibanaConfigPath);
    }

    /**
     * Maps each config.properties key to its name=value replacement line, built from the matching
     * apigw_elasticsearch_ property. The https.enabled entry starts from the constructor's false
     * default, and the autostart and sniff entries from the defaults set in processUserProperties.
     */
    private Map<String, String> getFilePropertyValueMap() {
        Map<String, String> resultMap = new HashMap<>();
        resultMap.put("pg.gateway.elasticsearch.hosts", getESPropertyText("apigw_elasticsearch_hosts", "pg.gateway.elasticsearch.hosts"));
        resultMap.put("pg.gateway.elasticsearch.autostart", getESPropertyText("apigw_elasticsearch_autostart", "pg.gateway.elasticsearch.autostart"));
        resultMap.put("pg.gateway.elasticsearch.http.username", getESPropertyText("apigw_elasticsearch_http_username", "pg.gateway.elasticsearch.http.username"));
        resultMap.put("pg.gateway.elasticsearch.http.password", getESPropertyText("apigw_elasticsearch_http_password", "pg.gateway.elasticsearch.http.password"));
        resultMap.put("pg.gateway.elasticsearch.http.keepAlive", getESPropertyText("apigw_elasticsearch_http_keepAlive", "pg.gateway.elasticsearch.http.keepAlive"));
        resultMap.put("pg.gateway.elasticsearch.http.keepAlive.maxConnections", getESPropertyText("apigw_elasticsearch_http_keepAliveMaxConnections", "pg.gateway.elasticsearch.http.keepAlive.maxConnections"));
        resultMap.put("pg.gateway.elasticsearch.http.keepAlive.maxConnectionsPerRoute", getESPropertyText("apigw_elasticsearch_http_keepAliveMaxConnectionsPerRoute", "pg.gateway.elasticsearch.http.keepAlive.maxConnectionsPerRoute"));
        resultMap.put("pg.gateway.elasticsearch.http.connectionTimeout", getESPropertyText("apigw_elasticsearch_http_connectionTimeout", "pg.gateway.elasticsearch.http.connectionTimeout"));
        resultMap.put("pg.gateway.elasticsearch.http.socketTimeout", getESPropertyText("apigw_elasticsearch_http_socketTimeout", "pg.gateway.elasticsearch.http.socketTimeout"));
        resultMap.put("pg.gateway.elasticsearch.http.maxRetryTimeout", getESPropertyText("apigw_elasticsearch_http_maxRetryTimeout", "pg.gateway.elasticsearch.http.maxRetryTimeout"));
        resultMap.put("pg.gateway.elasticsearch.https.enabled", getESPropertyText("apigw_elasticsearch_https_enabled", "pg.gateway.elasticsearch.https.enabled"));
        resultMap.put("pg.gateway.elasticsearch.https.keystore.filepath",
                        getESPropertyText("apigw_elasticsearch_https_keystoreFilepath", "pg.gateway.elasticsearch.https.keystore.filepath"));
        resultMap.put("pg.gateway.elasticsearch.https.keystore.password",
                        getESPropertyText("apigw_elasticsearch_https_keystorePassword", "pg.gateway.elasticsearch.https.keystore.password"));
        resultMap.put("pg.gateway.elasticsearch.https.keystore.alias",
                        getESPropertyText("apigw_elasticsearch_https_keystoreAlias", "pg.gateway.elasticsearch.https.keystore.alias"));
        resultMap.put("pg.gateway.elasticsearch.https.truststore.filepath",
                        getESPropertyText("apigw_elasticsearch_https_truststoreFilepath", "pg.gateway.elasticsearch.https.truststore.filepath"));
        resultMap.put("pg.gateway.elasticsearch.https.truststore.password",
                        getESPropertyText("apigw_elasticsearch_https_truststorePassword", "pg.gateway.elasticsearch.https.truststore.password"));
        resultMap.put("pg.gateway.elasticsearch.https.enforceHostnameVerification",
                        getESPropertyText("apigw_elasticsearch_https_enforceHostnameVerification", "pg.gateway.elasticsearch.https.enforceHostnameVerification"));
        resultMap.put("pg.gateway.elasticsearch.outbound.proxy.enabled",
                        getESPropertyText("apigw_elasticsearch_outboundProxy_enabled", "pg.gateway.elasticsearch.outbound.proxy.enabled"));
        resultMap.put("pg.gateway.elasticsearch.outbound.proxy.alias",
                        getESPropertyText("apigw_elasticsearch_outboundProxy_alias", "pg.gateway.elasticsearch.outbound.proxy.alias"));
        resultMap.put("pg.gateway.elasticsearch.sniff.enable",
                        getESPropertyText("apigw_elasticsearch_sniff_enable", "pg.gateway.elasticsearch.sniff.enable"));
        resultMap.put("pg.gateway.elasticsearch.sniff.timeInterval",
                        getESPropertyText("apigw_elasticsearch_sniff_timeInterval", "pg.gateway.elasticsearch.sniff.timeInterval"));
        resultMap.put("pg.gateway.elasticsearch.client.http.response.size",
                        getESPropertyText("apigw_elasticsearch_clientHttpResponseSize", "pg.gateway.elasticsearch.client.http.response.size"));
        return resultMap;
    }

    /**
     * Uses '%s%s=%s', the name=value layout of a .properties file, unlike the 'name: value' layout
     * used for kibana.yml.
     */
    private String getESPropertyText(String envVariable, String propertyInFile) {
        return getPropertyText(envVariable, propertyInFile, "%s%s=%s");
    }

}
