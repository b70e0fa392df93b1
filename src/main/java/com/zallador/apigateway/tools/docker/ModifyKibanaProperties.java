/*
 * Applies user-supplied Kibana settings to three files of an Integration Server instance: the
 * dashboard entry in gateway-core.xml, the elasticsearch lines of kibana.yml, and the autostart
 * and Elasticsearch URL lines of uiconfiguration.properties. The superclass first fills
 * userProperties and propertyCount through readUserProperties. processUserProperties then edits
 * the files in that order. getPropertyText is overridden so the hosts value is built by
 * buildHostsValue rather than taken as is.
 */
package com.zallador.apigateway.tools.docker;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * <p>
 * Modifies all Kibana related user provided properties.
 * <p>
 * Kibana properties are used in 3 different property files:
 * <pre><code>
 *   file                              type         process 
 *   dashboard/config/kibana.yml       yaml         processKibanaYamlProperties
 *   config/uiconfiguration.properties props        processUiConfigProperties 
 *   gateway-core.xml                  xml          processPropertyRegex
 * </code></pre>
 */
public class ModifyKibanaProperties extends AbstractModifyProperties {
    private String gwCoreBeansPath;
    private String internalKibanaConfigPath;
    private String uiConfigPath;


    /**
     * Paths come from sagHome and instance; with "/opt/sag" and "default", the yml path is
     * "/opt/sag/profiles/IS_default/apigateway/dashboard/config/kibana.yml".
     */
    public ModifyKibanaProperties(String sagHome, String instance, IToolsLogger logger) {
        super(logger);
        this.gwCoreBeansPath = String.format("%s/IntegrationServer/instances/%s/packages/WmAPIGateway/config/resources/beans/gateway-core.xml", sagHome, instance);
        this.internalKibanaConfigPath = String.format("%s/profiles/IS_%s/apigateway/dashboard/config/kibana.yml", sagHome, instance);
		this.uiConfigPath = String.format("%s/profiles/IS_%s/apigateway/config/uiconfiguration.properties", sagHome, instance);
	}

    @Override
    protected List<String> getPropertyList() {
        return Constants.Kibana.PROPERTIES;
    }

    @Override
    protected void readUserProperties(Map<String,String> properties) {
        super.readUserProperties(properties);
		// Logged after the super call, so the count is whatever the superclass left in
		// propertyCount.
		ModifyExternalProperties.log(logger, "readKibanaProperties", propertyCount);
	}

    /**
     * The pattern allows any whitespace between the nested entry tags and matches the old value
     * lazily, while the replacement writes the block on one line with the new value in the %s
     * slot.
     */
    @Override
    protected void processUserProperties() throws IOException {
        // modify gateway-core.xml with present env variables
        processPropertyRegex(
            "apigw_kibana_dashboardInstance",
            gwCoreBeansPath,
            "<entry key=\"dashboard\">\\s*<map key-type=\"java.lang.String\">\\s*<entry key=\"dashboardInstance\" value=\".*?\"/>\\s*</map>\\s*</entry>",
            "<entry key=\"dashboard\"><map key-type=\"java.lang.String\"><entry key=\"dashboardInstance\" value=\"%s\"/></map></entry>");
        // modify dashboard/kibana.yml with present elasticsearch properties
        processKibanaYamlProperties();
        // modify uiconfiguration.properties
        processUiConfigProperties();
    }

    /**
     * The first map, built without indentation, only decides whether any value exists; the second
     * builds the real lines.
     */
    private void processKibanaYamlProperties() throws IOException {
        // kibana.yml is left untouched unless a property that it holds was read.
        if(getFilePropertyValueMap("%s%s: %s").values().stream().allMatch(Utils::isEmpty)) return;
        List<String> lines = Utils.readAllLines(internalKibanaConfigPath);
        String spaces = determineIndentationSpaces(lines);
        // With spaces "  ", the hosts entry becomes "  elasticsearch.hosts: <value>", because the
        // empty first argument fills the slot in front of the spaces.
        replacePropertyLines(lines, getFilePropertyValueMap("%s"+spaces+"%s: %s"));
        Utils.writeToFile(lines, internalKibanaConfigPath);
    }

    private void processUiConfigProperties() throws IOException {
        // With nothing read, the file is not rewritten at all.
        if(propertyCount == 0) return;
        boolean autostart;
        // An explicit value is parsed by Boolean.valueOf, so only "true" in any case gives true.
        // Without one, autostart defaults to true unless a dashboardInstance was given.
        if (!Utils.isEmpty(userProperties.get("apigw_kibana_autostart"))) {
            autostart = Boolean.valueOf(userProperties.get("apigw_kibana_autostart"));
        } else {
            autostart = Utils.isEmpty(userProperties.get("apigw_kibana_dashboardInstance"));
        }
        boolean hasKibanaAutostart = false;
        String autostartText = "apigw.kibana.autostart = " + autostart;
        boolean hasEsHostUrls = false;
        String esUrlText = null;
        String eshosts = userProperties.get("apigw_kibana_elasticsearch_hosts");
        if (!Utils.isEmpty(eshosts)) {
            String firstHostUrl = eshosts.split(",")[0];
            if (!Utils.isEmpty(firstHostUrl)) {
                esUrlText = "apigw.es.url = " + firstHostUrl;
            }
        }
        List<String> lines = Utils.readAllLines(uiConfigPath);
        // Any line containing a key is replaced whole, including one where the key sits behind a
        // comment sign; both checks test the original line text.
        for (int i = 0; i < lines.size(); i++) {
            String line = lines.get(i);
            if (line.contains("apigw.kibana.autostart")) {
                lines.set(i, autostartText);
                hasKibanaAutostart = true;
            }
            if (line.contains("apigw.es.url") && !Utils.isEmpty(esUrlText)) {
                lines.set(i, esUrlText);
                hasEsHostUrls = true;
            }
        }
        // Keys not found are appended at the end; the URL line is written only when a URL was
        // derived.
        if (!hasKibanaAutostart) {
            lines.add(autostartText);
        }
        if (!hasEsHostUrls && !Utils.isEmpty(esUrlText)) {
            lines.add(esUrlText);
        }
        Utils.writeToFile(lines, uiConfigPath);
    }

    /**
     * Keys are kebab-free yml names; each value is the full formatted line for that key.
     */
    private Map<String,String> getFilePropertyValueMap(String propertyFormat) {
        Map<String,String> resultMap = new HashMap<String,String>();
        resultMap.put("elasticsearch.hosts",
            getPropertyText("apigw_kibana_elasticsearch_hosts", "elasticsearch.hosts", propertyFormat));
        resultMap.put("elasticsearch.username",
            getPropertyText("apigw_kibana_elasticsearch_username", "elasticsearch.username", propertyFormat));
        resultMap.put("elasticsearch.password",
            getPropertyText("apigw_kibana_elasticsearch_password", "elasticsearch.password", propertyFormat));
        resultMap.put("elasticsearch.ssl.cert",
            getPropertyText("apigw_kibana_elasticsearch_sslCert", "elasticsearch.ssl.cert", propertyFormat));
        resultMap.put("elasticsearch.ssl.key",
            getPropertyText("apigw_kibana_elasticsearch_sslKey", "elasticsearch.ssl.key", propertyFormat));
        resultMap.put("elasticsearch.ssl.ca",
            getPropertyText("apigw_kibana_elasticsearch_sslCA", "elasticsearch.ssl.ca", propertyFormat));
        return resultMap;
    }

    @Override
    protected String getPropertyText(String envVariable, String propertyInFile, String formatString) {
        // The hosts value gets an empty prefix argument; if buildHostsValue yields nothing, the
        // superclass formatting is used instead.
        if("apigw_kibana_elasticsearch_hosts".equals(envVariable)) {
            String value = buildHostsValue(envVariable);
            if(!Utils.isEmpty(value)) {
                return String.format(formatString, "", propertyInFile, value);
            }
        }
        return super.getPropertyText(envVariable, propertyInFile, formatString);
    }
}
