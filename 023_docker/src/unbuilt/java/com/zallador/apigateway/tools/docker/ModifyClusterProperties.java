/*
 * Applies cluster settings from user properties to three files under the install home: server.cnf,
 * the instance's custom_wrapper.conf and the internal Elasticsearch YAML. Once the base class has
 * read properties into userProperties, processUserProperties drives the work. It rewrites
 * server.cnf unless a standalone updater was supplied, and adds a -Dtest.cluster.withDerby=true
 * wrapper entry if none exists. It edits the YAML only when both discovery hosts and initial
 * master nodes are set. Defaults and the expanded license path are written back into
 * userProperties before the server.cnf text is built, so that map is the state every step reads.
 */
package com.zallador.apigateway.tools.docker;

import java.io.IOException;
import java.nio.file.NoSuchFileException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ModifyClusterProperties extends AbstractModifyProperties {

    private String serverCnfPath;
    private String customWrapperPath;
    private String internalEsConfigPath;
    private String sagHome;
    /**
     * Null when the three-argument constructor is used; processUserProperties then edits
     * server.cnf itself instead of calling update().
     */
    private IStandaloneConfigUpdater standaloneUpdater;

    /**
     * Delegates path setup to the other constructor, then stores the updater that takes the place
     * of the server.cnf rewrite.
     */
    public ModifyClusterProperties(String sagHome, String instancePath, IStandaloneConfigUpdater standaloneUpdater, IToolsLogger logger) {
        this(sagHome, instancePath, logger);
        this.standaloneUpdater = standaloneUpdater;
    }

    public ModifyClusterProperties(String sagHome, String instancePath, IToolsLogger logger) {
        super(logger);
        this.sagHome = sagHome;
        // With sagHome /opt/sag and instancePath default this gives
        // /opt/sag/IntegrationServer/instances/default/config/server.cnf; the wrapper path uses
        // the profiles/IS_default folder, and the YAML path depends on sagHome alone.
        serverCnfPath = String.format("%s/IntegrationServer/instances/%s/config/server.cnf", sagHome, instancePath);
        customWrapperPath = String.format("%s/profiles/IS_%s/configuration/custom_wrapper.conf", sagHome, instancePath);
        internalEsConfigPath = String.format("%s/InternalDataStore/config/elasticsearch.yml", sagHome);
    }

    @Override
    protected List<String> getPropertyList() {
        return Constants.Cluster.PROPERTIES;
    }

    @Override
    protected void readUserProperties(Map<String, String> properties) {
        super.readUserProperties(properties);
        ModifyExternalProperties.log(logger, "readClusterProperties", propertyCount);
    }

    @Override
    protected void processUserProperties() throws IOException {
        // When no cluster property was read, no file is touched, not even the wrapper file.
        if (propertyCount == 0)
            return;

        ModifyExternalProperties.log(logger, "processClusterProperties", serverCnfPath, customWrapperPath);
        if(standaloneUpdater != null){
            standaloneUpdater.update();
        }else {
            modifyClusterWattProperties();
        }
        // Runs in both branches, so the wrapper entry is added even when the standalone updater
        // handles server.cnf.
        modifyClusterDerbyWrapperConfig();

        // Both values go through getProperty, so the backward-compatible names also enable the
        // YAML edit.
        if (!Utils.isEmpty(getProperty("apigw_discovery_zen_ping_unicast_hosts")) &&
            !Utils.isEmpty(getProperty("apigw_cluster_initialMasterNodes"))) {
            modifySettingsInElasticsearchYAML();
        }
    }

    /**
     * Fills defaults and expands the license path, then reads server.cnf, swaps in the
     * watt.server.* lines built from userProperties and writes the whole file back. The defaults
     * must be set first because getWattPropertyValueMap reads them.
     */
    private void modifyClusterWattProperties() throws IOException {
        // Default for cluster aware is true
        if (Utils.isEmpty(userProperties.get("apigw_cluster_aware"))) {
            userProperties.put("apigw_cluster_aware", "true");
        }

        // Default for cluster name is APIGatewayTSAcluster
        if (Utils.isEmpty(userProperties.get("apigw_cluster_name"))) {
            userProperties.put("apigw_cluster_name", "APIGatewayTSAcluster");
        }

        // Called with false because the license path line is already part of
        // getWattPropertyValueMap and is written together with the other lines.
        modifyTerracottaFilePath(false);

        List<String> lines = Utils.readAllLines(serverCnfPath);
        Map<String, String> wattPropertyValueMap = getWattPropertyValueMap();
        replacePropertyLines(lines, wattPropertyValueMap);
        Utils.writeToFile(lines, serverCnfPath);
    }

    /**
     * Turns a bare license file name into a path under sagHome/common/conf, e.g. license.xml
     * becomes /opt/sag/common/conf/license.xml. The result is stored under the primary key even
     * when the name was given under a backward-compatible key. With writeToFile true it also
     * rewrites only that one server.cnf line.
     */
    private void modifyTerracottaFilePath(boolean writeToFile) throws IOException {

        if (Utils.isEmpty(getProperty("apigw_terracotta_license_filename")))
            return;

        String terracottaFilePath = String.format("%s/common/conf/%s", sagHome, getProperty("apigw_terracotta_license_filename"));
        ModifyExternalProperties.log(logger, "terracottaFilePath", terracottaFilePath);
        userProperties.put("apigw_terracotta_license_filename", terracottaFilePath);

        if (writeToFile) {
            List<String> lines = Utils.readAllLines(serverCnfPath);
            Map<String, String> wattPropertyValueMap = new HashMap<>();
            wattPropertyValueMap.put("watt.server.terracotta.license.path", getWattPropertyText("apigw_terracotta_license_filename", "watt.server.terracotta.license.path"));
            replacePropertyLines(lines, wattPropertyValueMap);
            Utils.writeToFile(lines, serverCnfPath);
        }
    }

    /**
     * Scans every wrapper.java.additional.N entry to pick an unused index for the Derby flag, and
     * writes the file only when no entry already carries it.
     */
    private void modifyClusterDerbyWrapperConfig() throws IOException {
        List<String> lines = Utils.readAllLines(customWrapperPath);
        boolean needWithDerby = true;
        // Whenever an index reaches the running value, the value jumps to that index plus 99.
        // Indices 1, 2 and 5 give 100, indices 3 and 150 give 249, and no entries give 1.
        int nextAdditional = 1;
        for (String line : lines) {
            if (line.contains("wrapper.java.additional.")) {
                // After the prefix is stripped, each matching line must have an '=' with a plain
                // integer before it; otherwise substring or parseInt throws before anything is
                // written.
                String text = line.replaceFirst("wrapper.java.additional.", "");
                int index = text.indexOf('=');
                String num = text.substring(0, index).trim();
                String value = text.substring(index + 1).trim();

                // The existing Derby entry is skipped before parsing, so its index never moves
                // nextAdditional.
                if (value.contains("-Dtest.cluster.withDerby=true")) {
                    needWithDerby = false;
                    continue;
                }
                int additional = Integer.parseInt(num);
                if (additional >= nextAdditional)
                    nextAdditional = additional + 99;
            }
        }

        if (needWithDerby) {
            String withDerby = String.format("wrapper.java.additional.%s=-Dtest.cluster.withDerby=true", nextAdditional);
            lines.add(withDerby);
            ModifyExternalProperties.log(logger, "withDerby", withDerby);
            Utils.writeToFile(lines, customWrapperPath);
        }
    }

    /**
     * Rewrites the internal Elasticsearch YAML in one pass. List-valued keys become a single line
     * and their '- item' lines are dropped, node.name lines are commented out and cluster.name is
     * replaced. Any key not found is appended at the end. A missing file is logged and skipped
     * rather than thrown.
     */
    private void modifySettingsInElasticsearchYAML() throws IOException {
        ModifyExternalProperties.log(logger, "modifySettingsInElasticsearchYAML", internalEsConfigPath);
        List<String> lines = null;
        try {
            lines = Utils.readAllLines(internalEsConfigPath);
        } catch (NoSuchFileException e) {
            logger.errorString("NoSuchFileException: " + internalEsConfigPath);
            return;
        }

        String discoveryUnicastHostsText = obtainDiscoveryUnicastHostsText(obtainDiscoveryUnicastHosts());
        String esClusterNameText = getPropertyText("apigw_cluster_esClusterName", "cluster.name", "%s%s: %s");
        String intialMasterNodesText = obtainclusterIntialNodesText(obtainIntialMasternodes());

        boolean hasDiscoveryUnicastHostsLine = false;
        boolean hasClusterNameLine = false;
        boolean hasIntialMasterNode = false;

        // length is lowered with every removal, so the loop bound keeps matching the shrinking
        // list.
        int length = lines.size();
        for (int i = 0; i < length; i++) {
            String line = lines.get(i);

            if (line.contains("discovery.seed_hosts")) {
                lines.set(i, discoveryUnicastHostsText);
                hasDiscoveryUnicastHostsLine = true;
                length = removeListLines(lines, i, length);
            } else if (line.contains("cluster.initial_master_nodes")) {
                lines.set(i, intialMasterNodesText);
                hasIntialMasterNode = true;
                length = removeListLines(lines, i, length);
            } else if (line.contains("node.name") && !line.startsWith("#")) {
                lines.set(i, "#" + line);
            } else if (line.contains("cluster.name") && !Utils.isEmpty(esClusterNameText)) {
                lines.set(i, esClusterNameText);
                hasClusterNameLine = true;
            }
        }
        if (!hasDiscoveryUnicastHostsLine)
            lines.add(discoveryUnicastHostsText);
        if (!hasClusterNameLine)
            lines.add(esClusterNameText);
        if (!hasIntialMasterNode)
            lines.add(intialMasterNodesText);

        Utils.writeToFile(lines, internalEsConfigPath);
    }

    /**
     * Deletes the YAML list items that follow currIndex and returns the caller's length minus the
     * number removed. j never advances, because each removal shifts the next line into position j.
     * The loop stops at the first non-list line or at the end of the list. Example: key, '  - a',
     * '  - b', 'x' loses both items and returns length - 2.
     */
    private int removeListLines(List<String> lines, int currIndex, int length) {
        int j = currIndex + 1;
        if (j >= lines.size())
            return length;

        while (true) {
            String line = lines.get(j);
            if (line.matches("^[ ]*[-].*")) {
                lines.remove(j);
                length--;
            } else
                return length;

            // stop when the list runs to the end of the file
            if (j >= lines.size())
                return length;
        }
    }

    private String  obtainDiscoveryUnicastHostsText(String hosts) {
        return buildHostsPropertyText(hosts, "discovery.seed_hosts");
    }

    private String obtainclusterIntialNodesText(String hosts) {
        return buildHostsPropertyText(hosts, "cluster.initial_master_nodes");
    }

    /**
     * Builds 'property: hosts'; empty hosts give a commented-out line such as
     * '#discovery.seed_hosts: '.
     */
    private String buildHostsPropertyText(String hosts, String property) {
        StringBuilder sb = new StringBuilder();
        if (hosts.isEmpty()) {
            sb.append('#');
        }
        sb.append(property);
        sb.append(": ");
        sb.append(hosts);
        ModifyExternalProperties.log(logger, "buildHostsPropertyText for " + property, sb);

        return sb.toString();
    }

    private String obtainDiscoveryUnicastHosts() {
        return buildHostsValue("apigw_discovery_zen_ping_unicast_hosts");
    }

    private String obtainIntialMasternodes() {
        return buildHostsValue("apigw_cluster_initialMasterNodes");
    }

    /**
     * Map misused property names to correct ones
     */
    @Override
    protected String getProperty(String key) {
        // A key present in userProperties wins even when its value is empty; only an absent key
        // falls back to the name BACKWARD_COMPAT_MAP pairs with it.
        if (userProperties.containsKey(key)){
            return userProperties.get(key);
        }
        return userProperties.get(Constants.BACKWARD_COMPAT_MAP.get(key));
    }

    /**
     * Keys are the server.cnf property names; each value is the replacement text in name=value
     * form, built from the matching apigw_ property.
     */
    private Map<String, String> getWattPropertyValueMap() {
        Map<String, String> resultMap = new HashMap<>();
        resultMap.put("watt.server.cluster.name", getWattPropertyText("apigw_cluster_name", "watt.server.cluster.name"));
        resultMap.put("watt.server.cluster.aware", getWattPropertyText("apigw_cluster_aware", "watt.server.cluster.aware"));
        resultMap.put("watt.server.cluster.tsaURLs", getWattPropertyText("apigw_cluster_tsaUrls", "watt.server.cluster.tsaURLs"));
        resultMap.put("watt.server.cluster.SessTimeout", getWattPropertyText("apigw_cluster_sessTimeout", "watt.server.cluster.SessTimeout"));
        resultMap.put("watt.server.cluster.action.errorOnStartup", getWattPropertyText("apigw_cluster_actionOnStartupError", "watt.server.cluster.action.errorOnStartup"));
        resultMap.put("watt.server.terracotta.license.path", getWattPropertyText("apigw_terracotta_license_filename", "watt.server.terracotta.license.path"));
        return resultMap;
    }

    private String getWattPropertyText(String envVariable, String propertyInFile) {
        return getPropertyText(envVariable, propertyInFile, "%s%s=%s");
    }

}
