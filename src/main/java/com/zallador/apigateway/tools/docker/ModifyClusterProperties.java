/*
 * Applies cluster settings from the environment to three files under sagHome: server.cnf,
 * custom_wrapper.conf and the internal data store's elasticsearch.yml. If the base read counted no
 * properties, nothing is touched. Otherwise an injected standalone updater runs in place of the
 * server.cnf edits; without one, defaults are filled and the cnf lines are replaced. Next, a derby
 * flag is appended to the wrapper file if it is absent. Last, the YAML seed hosts, initial master
 * nodes and cluster name lines are replaced or appended. getProperty falls back to an older key
 * through Constants.BACKWARD_COMPAT_MAP.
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
     * Stays null unless the four-argument constructor is used. It decides both whether server.cnf
     * is edited here and whether node.name lines in the YAML are commented out.
     */
    private IStandaloneConfigUpdater standaloneUpdater = null;

    public ModifyClusterProperties(String sagHome, String instance, IStandaloneConfigUpdater standaloneUpdaterParam, IToolsLogger toolsLogger) {
        // Delegates first so the paths and sagHome are set; the updater is assigned after.
        this(sagHome, instance, toolsLogger);
        
        this.standaloneUpdater = standaloneUpdaterParam;
    }

    public ModifyClusterProperties(String sagHome, String instance, IToolsLogger toolsLogger) {
        super(toolsLogger);
        
        this.sagHome = sagHome;
        this.serverCnfPath = String.format("%s/IntegrationServer/instances/%s/config/server.cnf", this.sagHome, instance);
        this.customWrapperPath = String.format("%s/profiles/IS_%s/configuration/custom_wrapper.conf", this.sagHome, instance);
        // Depends only on sagHome, so every instance under the same home edits the same YAML file.
        this.internalEsConfigPath = String.format("%s/InternalDataStore/config/elasticsearch.yml", this.sagHome);
    }

    @Override
    protected List<String> getPropertyList() {
        return Constants.Cluster.PROPERTIES;
    }

    @Override
    protected void readUserProperties(Map<String, String> env) {
        super.readUserProperties(env);
        ModifyExternalProperties.log(this.logger, "readClusterProperties", this.propertyCount);
    }

    @Override
    protected void processUserProperties() throws IOException {

        if (this.propertyCount == 0) {
            return;
        }

        ModifyExternalProperties.log(this.logger, "processClusterProperties", this.serverCnfPath, this.customWrapperPath);

        // The steps run in a fixed order and each reads and writes its own file. An IOException in
        // one step stops the steps after it.
        if (this.standaloneUpdater != null) {
            this.standaloneUpdater.update();
        } else {
            // modify cluster and terracotta settings in server.cnf
            modifyClusterWattProperties();
        }

        // append the derby flag to custom_wrapper.conf if missing
        modifyClusterDerbyWrapperConfig();

        // modify cluster settings in elasticsearch.yml
        modifySettingsInElasticsearchYAML();
    }

    private void modifyClusterWattProperties() throws IOException {

        // default cluster aware to true
        if (Utils.isEmpty(this.userProperties.get("apigw_cluster_aware"))) {
            this.userProperties.put("apigw_cluster_aware", "true");
        }

        // default cluster name
        if (Utils.isEmpty(this.userProperties.get("apigw_cluster_name"))) {
            this.userProperties.put("apigw_cluster_name", "APIGatewayTSAcluster");
        }
        
        // derive terracotta license filename
        modifyTerracottaFilePath(false);

        List<String> fileContent = Utils.readAllLines(this.serverCnfPath);
        Map<String, String> propertyMap = getWattPropertyValueMap();

        replacePropertyLines(fileContent, propertyMap);

        Utils.writeToFile(fileContent, this.serverCnfPath);
    }
    
    private void modifyTerracottaFilePath(boolean writeToFile) throws IOException {
    	// Reads through getProperty, so a value stored under the older compat key also counts. An
    	// empty or absent name leaves everything unchanged.
    	if (Utils.isEmpty(this.getProperty("apigw_terracotta_license_filename"))) {
    		return;
    	}

        // derive terracotta license path from the user property
        String terracottaFilePath = String.format("%s/common/conf/%s", this.sagHome, this.getProperty("apigw_terracotta_license_filename"));
        ModifyExternalProperties.log(this.logger, "terracottaFilePath", terracottaFilePath);

        // store the full license path in user properties
        this.userProperties.put("apigw_terracotta_license_filename", (terracottaFilePath + ""));
        
        if (writeToFile) {
            List<String> fileContent = Utils.readAllLines(this.serverCnfPath);
            Map<String, String> propertyMap = new HashMap<String, String>();
            
            propertyMap.put("watt.server.terracotta.license.path", this.getWattPropertyText("apigw_terracotta_license_filename", "watt.server.terracotta.license.path"));

            replacePropertyLines(fileContent, propertyMap);
            Utils.writeToFile(fileContent, this.serverCnfPath);        
        }
    }

    private void modifyClusterDerbyWrapperConfig() throws IOException {
        List<String> fileContent = Utils.readAllLines(this.customWrapperPath);
        boolean derbyFound = false;

        // The added entry always uses index 999; the existing wrapper.java.additional indexes are
        // not scanned.
        int nextAdditional = 999;

        for (String line: fileContent) {
            // This is a plain substring test, so a commented-out line holding the flag also counts
            // as found. The break keeps the true value from being overwritten by later lines.
            derbyFound = line.contains("-Dtest.cluster.withDerby=true");
            if (derbyFound) {
                break;
            }
        }

        // The wrapper file is written only when the flag has been appended.
        if (!derbyFound) {
            String withDerby = String.format("wrapper.java.additional.%s=-Dtest.cluster.withDerby=true", nextAdditional);
            fileContent.add(withDerby);
            ModifyExternalProperties.log(this.logger, "withDerby", withDerby);
            Utils.writeToFile(fileContent, this.customWrapperPath);
        }
    }

    private void modifySettingsInElasticsearchYAML() throws IOException{
    	ModifyExternalProperties.log(this.logger, "modifySettingsInElasticsearchYAML", this.internalEsConfigPath);

        List<String> fileContent = null;

    	// A missing YAML file is logged and this step is skipped without failing; any other
    	// IOException still propagates.
    	try {
    		fileContent = Utils.readAllLines(this.internalEsConfigPath);
    	} catch (NoSuchFileException e) {
        	this.logger.errorString("NoSuchFileException: " + this.internalEsConfigPath);
        	return;
        }

        // An empty text means that setting was not supplied; the matching line is then left alone
        // and nothing is appended.
        String discoveryUnicastHostsText = obtainDiscoveryUnicastHostsText(obtainDiscoveryUnicastHosts());
        String esClusterNameText = this.getPropertyText("apigw_cluster_esClusterName", "cluster.name", "%s%s: %s");
        String intialMasterNodesText = this.obtainclusterIntialNodesText(obtainIntialMasternodes());

        boolean hasDiscoveryUnicastHostsLine = false;
        boolean hasClusterNameLine = false;
        boolean hasIntialMasterNode = false;

        // length is kept separately because removeListLines deletes lines. Updating it keeps the
        // loop bound in step with the shrinking list.
        int length = fileContent.size();
        for (int i = 0; i < length; i++)
        {
            String line = fileContent.get(i);

            // Substring matching also hits commented lines such as "#discovery.seed_hosts: ...".
            // Those are replaced by the live setting.
            if (line.contains("discovery.seed_hosts") && !Utils.isEmpty(discoveryUnicastHostsText))
            {
            	fileContent.set(i, discoveryUnicastHostsText);
                hasDiscoveryUnicastHostsLine = true;

                // remove all lines of list (if any)
                length = removeListLines(fileContent, i, length);
            }
            else
            {
                if (line.contains("cluster.initial_master_nodes") && !Utils.isEmpty(intialMasterNodesText))
                {
                	fileContent.set(i, intialMasterNodesText);
                    hasIntialMasterNode = true;

                    // remove all lines of list (if any)
                    length = removeListLines(fileContent, i, length);
                }
                else
                {
                	// node.name is tested before cluster.name, so a line with both is only
                	// commented out. Lines already starting with "#" are skipped; for example,
                	// "node.name: n1" becomes "#node.name: n1".
                	if ((standaloneUpdater == null) && line.contains("node.name") && !line.startsWith("#")) {
                		fileContent.set(i, "#" + line);
                	} else if (line.contains("cluster.name") && !Utils.isEmpty(esClusterNameText))
                    {
                    	fileContent.set(i, esClusterNameText);
                        hasClusterNameLine = true;
                    }
                }
            }
        }

        // If no existing line matched, the setting is appended at the end of the file instead.
        if (!hasDiscoveryUnicastHostsLine && !Utils.isEmpty(discoveryUnicastHostsText))
        {
        	fileContent.add(discoveryUnicastHostsText);
        }

        if (!hasClusterNameLine && !Utils.isEmpty(esClusterNameText))
        {
        	fileContent.add(esClusterNameText);
        }

        if (!hasIntialMasterNode && !Utils.isEmpty(intialMasterNodesText))
        {
        	fileContent.add(intialMasterNodesText);
        }

        Utils.writeToFile(fileContent, this.internalEsConfigPath);
    }
    
    /**
     * Deletes the YAML list items under the property at currIndex and returns length reduced by
     * one per deleted line. Example: "discovery.seed_hosts:" followed by "  - a", "  - b",
     * "http.port: 9200" loses two lines, so the length drops by 2.
     */
    private int removeListLines(List<String> fileContent, int currIndex, int length)
    {
        int nextIndex = currIndex + 1;
        if (nextIndex >= fileContent.size())
        {
            return length;
        }

        // list items following the property shift into nextIndex as they are removed
        while (nextIndex < fileContent.size())
        {
            String line = fileContent.get(nextIndex);
            // Only spaces may come before the dash; a tab-indented item ends the scan and stays in
            // the file.
            if (line.matches("^[ ]*[-].*"))
            {
            	fileContent.remove(nextIndex);
                length--;
            }
            else
            {
                return length;
            }
        }

        return length;
    }
    
    private String obtainDiscoveryUnicastHostsText(String value){
    	return this.buildPropertyText("discovery.seed_hosts", value);
    }
    
    private String obtainclusterIntialNodesText(String value){
    	return this.buildPropertyText("cluster.initial_master_nodes", value);
    }
    
    /**
     * Returns "" for an empty value, which callers treat as "not set". Example:
     * "discovery.seed_hosts" with "h1:9300" gives "discovery.seed_hosts: h1:9300".
     */
    private String buildPropertyText(String property, String value) {
        if (value.isEmpty()) {
            return "";
        }

        StringBuilder sb = new StringBuilder();

        sb.append(property);
        sb.append(": ");
        sb.append(value);

        ModifyExternalProperties.log(this.logger, "buildPropertyText for " + property, sb);
        return sb.toString();
    }
    
    private String obtainDiscoveryUnicastHosts(){
    	return this.buildHostsValue("apigw_discovery_zen_ping_unicast_hosts");
    }
    
    private String obtainIntialMasternodes(){
    	return this.buildHostsValue("apigw_cluster_initialMasterNodes"); 
    }
    
    /**
     * A key present in userProperties wins even if its value is empty. Otherwise the value is
     * looked up under the key that BACKWARD_COMPAT_MAP maps it to.
     */
    @Override
    protected String getProperty(String key) {
        String value = null;
        if (this.userProperties.containsKey(key)) {
            value = this.userProperties.get(key);
            return value;
        } else {
            value = this.userProperties.get(Constants.BACKWARD_COMPAT_MAP.get(key));
            return value;
        }
    }

    /**
     * These six server.cnf keys are replaced together. By now the license entry holds the full
     * path if modifyTerracottaFilePath derived one.
     */
    private Map<String, String> getWattPropertyValueMap() {
        Map<String, String> resultMap = new HashMap<String, String>();

        resultMap.put("watt.server.cluster.name", this.getWattPropertyText("apigw_cluster_name", "watt.server.cluster.name"));
        resultMap.put("watt.server.cluster.aware", this.getWattPropertyText("apigw_cluster_aware", "watt.server.cluster.aware"));
        resultMap.put("watt.server.cluster.tsaURLs", this.getWattPropertyText("apigw_cluster_tsaUrls", "watt.server.cluster.tsaURLs"));
        resultMap.put("watt.server.cluster.SessTimeout", this.getWattPropertyText("apigw_cluster_sessTimeout", "watt.server.cluster.SessTimeout"));
        resultMap.put("watt.server.cluster.action.errorOnStartup", this.getWattPropertyText("apigw_cluster_actionOnStartupError", "watt.server.cluster.action.errorOnStartup"));
        resultMap.put("watt.server.terracotta.license.path", this.getWattPropertyText("apigw_terracotta_license_filename", "watt.server.terracotta.license.path"));

        return resultMap;
    }

    /**
     * Uses the same key=value format as server.cnf.
     */
    private String getWattPropertyText(String envVariable, String propertyInFile) {
        return getPropertyText(envVariable, propertyInFile, "%s%s=%s");
    }
}
