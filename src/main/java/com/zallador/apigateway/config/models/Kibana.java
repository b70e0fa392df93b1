/*
 * Holds the dashboard's connection settings: its URL, an autostart flag, a pending-restart marker,
 * and a nested holder with the hosts, credentials and SSL settings used to reach the data store.
 * The nested Elasticsearch is a member class of Kibana and is distinct from the top-level
 * Elasticsearch model in the same package. getPendingRestarts derives a stripped copy that reports
 * only a pending restart, and JsonIgnore keeps that view out of JSON output.
 */
package com.zallador.apigateway.config.models;

import com.fasterxml.jackson.annotation.JsonIgnore;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@ApiModel(value = "Kibana", description = "Used to hold dashboard connection details of API Gateway")
public class Kibana {
    @ApiModelProperty (value = "Url of the  dashboard for API Gateway to connect")
    private String dashboardInstance;
    @ApiModelProperty (value = "Auto start internal dashboard shipped with API Gateway")
    private String autostart;
    /**
     * Inside Kibana the simple name Elasticsearch resolves to the nested member class, not the
     * package's top-level Elasticsearch, so this field holds only hosts, username, password and
     * SSL strings. hidden=true leaves it out of the Swagger model.
     */
    @ApiModelProperty(hidden = true)
    private Elasticsearch elasticsearch;
    @ApiModelProperty(value = "Value indicate configuration is changed and restart is pending for this change to take effect")
    private String pendingRestart;

    public String getDashboardInstance() {
        return dashboardInstance;
    }

    public void setDashboardInstance(String dashboardInstance) {
        this.dashboardInstance = dashboardInstance;
    }

    public String getAutostart() {
        return autostart;
    }

    public void setAutostart(String autostart) {
        this.autostart = autostart;
    }

    public Elasticsearch getElasticsearch() {
        return elasticsearch;
    }

    public void setElasticsearch(Elasticsearch elasticsearch) {
        this.elasticsearch = elasticsearch;
    }

    public String getPendingRestart() {
        return pendingRestart;
    }

    public void setPendingRestart(String pendingRestart) {
        this.pendingRestart = pendingRestart;
    }

    @Override
    public String toString() {
        return "Kibana{" +
                "dashboardInstance='" + dashboardInstance + '\'' +
                ", autostart='" + autostart + '\'' +
                ", elasticsearch=" + elasticsearch +
                ", pendingRestart='" + pendingRestart + '\'' +
                '}';
    }

    /**
     * Follows the same pattern as the data store model. It returns null when nothing is pending;
     * otherwise it returns a new Kibana with only pendingRestart set, leaving dashboardInstance,
     * autostart and elasticsearch null.
     */
    @JsonIgnore
    public Kibana getPendingRestarts() {
        if (this.getPendingRestart() == null) {
            return null;
        }
        Kibana kb = new Kibana();
        kb.setPendingRestart(this.getPendingRestart());
        return kb;
    }

    /**
     * A flat holder of strings with no secrets view; the SSL fields are plain text values and are
     * not loaded or checked here.
     */
    public static class Elasticsearch {
        private String hosts;
        private String username;
        private String password;
        private String sslCert;
        private String sslKey;
        private String sslCA;

        public String getHosts() {
            return hosts;
        }

        public void setHosts(String hosts) {
            this.hosts = hosts;
        }

        public String getUsername() {
            return username;
        }

        public void setUsername(String username) {
            this.username = username;
        }

        public String getPassword() {
            return password;
        }

        public void setPassword(String password) {
            this.password = password;
        }

        public String getSslCert() {
            return sslCert;
        }

        public void setSslCert(String sslCert) {
            this.sslCert = sslCert;
        }

        public String getSslKey() {
            return sslKey;
        }

        public void setSslKey(String sslKey) {
            this.sslKey = sslKey;
        }

        public String getSslCA() {
            return sslCA;
        }

        public void setSslCA(String sslCA) {
            this.sslCA = sslCA;
        }

        @Override
        public String toString() {
            return "Elasticsearch{" +
                    "hosts='" + hosts + '\'' +
                    ", username='" + username + '\'' +
                    ", password='" + password + '\'' +
                    ", sslCert='" + sslCert + '\'' +
                    ", sslKey='" + sslKey + '\'' +
                    ", sslCA='" + sslCA + '\'' +
                    '}';
        }
    }
}
