/*
 * Holds a gateway cluster's settings: the clustered flag and name, a server-array URL list and
 * license file, session timeout, startup-error action, Ignite settings, and several fields hidden
 * from the generated API docs. Every field except ignite is a String, so values are kept exactly
 * as supplied, with no parsing or defaults. getPendingRestarts derives a sparse copy that reports
 * only whether a restart is pending and the settingsUpdated marker that travels with it.
 */
package com.zallador.apigateway.config.models;

import com.fasterxml.jackson.annotation.JsonIgnore;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@ApiModel(value = "Cluster", description = "Used to hold the information about the cluster details of an API Gateway cluster")
public class Cluster {

    /**
     * The Swagger name clusterAware documents this field under a name that differs from the Java
     * one. Jackson, with no annotation of its own here, binds it through getAware and setAware.
     */
    @ApiModelProperty(name = "clusterAware", value = "Value indicate whether API gateway is clustered or not")
    private String aware;

    @ApiModelProperty(name = "clusterName", value = "Name of the API gateway clustered")
    private String name;

    @ApiModelProperty(name = "tsaURLs", value = "Terracotta server array URL for clustering")
    private String tsaUrls;

    @ApiModelProperty(name = "terracottaLicenseFileName", value = "Terracotta server license location")
    private String terracottaLicenseFileName;

    /**
     * Seconds, held as a String; this class does no numeric conversion.
     */
    @ApiModelProperty(name = "clusterSessTimeout", value = "Cluster session time out in seconds")
    private String sessTimeout;

    @ApiModelProperty(name = "actionOnStartupError")
    private String actionOnStartupError;

    @ApiModelProperty(value = "Used to hold the information about the Ignite settings of an API Gateway cluster")
    private Ignite ignite;


    /**
     * hidden = true drops these fields from the Swagger model only. They still have public getters
     * and setters, so Jackson reads and writes them like any other field.
     */
    @ApiModelProperty(hidden = true)
    private String esClusterName;

    @ApiModelProperty(hidden = true)
    private String discoverySeedHosts;

    @ApiModelProperty(value= "Value indicate configuration is changed and restart is pending for this change to take effect")
    private String pendingRestart;

    @ApiModelProperty(hidden = true)
    private String settingsUpdated;

    private String initialMasterNodes;

    public String getAware() {
        return aware;
    }

    public void setAware(String aware) {
        this.aware = aware;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getTsaUrls() {
        return tsaUrls;
    }

    public void setTsaUrls(String tsaUrls) {
        this.tsaUrls = tsaUrls;
    }

    public String getTerracottaLicenseFileName() {
        return terracottaLicenseFileName;
    }

    public void setTerracottaLicenseFileName(String terracottaLicenseFileName) {
        this.terracottaLicenseFileName = terracottaLicenseFileName;
    }

    public String getSessTimeout() {
        return sessTimeout;
    }

    public void setSessTimeout(String sessTimeout) {
        this.sessTimeout = sessTimeout;
    }

    public String getActionOnStartupError() {
        return actionOnStartupError;
    }

    public void setActionOnStartupError(String actionOnStartupError) {
        this.actionOnStartupError = actionOnStartupError;
    }

    public Ignite getIgnite() {
        return ignite;
    }

    public void setIgnite(Ignite ignite) {
        this.ignite = ignite;
    }

    public String getEsClusterName() {return esClusterName; }

    public void setEsClusterName(String esClusterName) {this.esClusterName = esClusterName; }

    public String getDiscoverySeedHosts() {return discoverySeedHosts; }

    public void setDiscoverySeedHosts(String discoverySeedHosts) { this.discoverySeedHosts = discoverySeedHosts; }

    public String getPendingRestart() { return pendingRestart; }

    public void setPendingRestart(String pendingRestart) {this.pendingRestart = pendingRestart; }

    public String getSettingsUpdated() { return settingsUpdated; }

    public void setSettingsUpdated(String settingsUpdated) { this.settingsUpdated = settingsUpdated; }

    public String getInitialMasterNodes() { return initialMasterNodes; }

    public void setInitialMasterNodes(String initialMasterNodes) { this.initialMasterNodes = initialMasterNodes; }

    @Override
    public String toString() {
        return "Cluster{" +
                "aware='" + aware + '\'' +
                ", name='" + name + '\'' +
                ", tsaUrls='" + tsaUrls + '\'' +
                ", terracottaLicenseFileName='" + terracottaLicenseFileName + '\'' +
                ", sessTimeout='" + sessTimeout + '\'' +
                ", actionOnStartupError='" + actionOnStartupError + '\'' +
                ", ignite=" + ignite +
                ", esClusterName='" + esClusterName + '\'' +
                ", discoverySeedHosts='" + discoverySeedHosts + '\'' +
                ", pendingRestart='" + pendingRestart + '\'' +
                ", settingsUpdated='" + settingsUpdated + '\'' +
                ", initialMasterNodes='" + initialMasterNodes + '\'' +
                '}';
    }

    /**
     * Returns null whenever pendingRestart is null, even if settingsUpdated is set. Otherwise it
     * returns a new Cluster with only pendingRestart and settingsUpdated copied and every other
     * field null. For example, pendingRestart "true" and settingsUpdated null give a copy with
     * pendingRestart "true" and nothing else. Without JsonIgnore, Jackson would serialize this
     * getter as a pendingRestarts property, and each non-null copy would nest another copy without
     * end.
     */
    @JsonIgnore
    public Cluster getPendingRestarts() {

        if(getPendingRestart() == null) {
            return null;
        }

        Cluster cluster = new Cluster();
        cluster.setPendingRestart(getPendingRestart());
        cluster.setSettingsUpdated(getSettingsUpdated());

        return cluster;
    }
}
