/*
 * Jackson-bound model of the log shipper settings, nested three levels: Filebeat holds an Output,
 * and Output holds an Elasticsearch with the connection fields. Every field is set through a plain
 * setter with no checks, and getPendingRestarts derives a reduced Filebeat from pendingRestart
 * alone. The toString methods chain from Filebeat down through Output to Elasticsearch, so
 * printing the top object shows only what Elasticsearch.toString allows.
 */
package com.zallador.apigateway.config.models;

import com.fasterxml.jackson.annotation.JsonIgnore;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

/**
 * Settings of the log shipper that sends the gateway's logs to a data store: its Elasticsearch
 * output (hosts, credentials, TLS files).
 */
@ApiModel(value = "Filebeat", description = "Used to hold the log shipping configuration of API Gateway")
public class Filebeat {

    @ApiModelProperty(value = "The output the logs are sent to")
    private Output output;

    /**
     * A String rather than a flag; getPendingRestarts treats any non-null value as a pending
     * restart.
     */
    @ApiModelProperty(value = "Value indicate configuration is changed and restart is pending for this change to take effect")
    private String pendingRestart;

    public Output getOutput() {
        return output;
    }

    public void setOutput(Output output) {
        this.output = output;
    }

    public String getPendingRestart() {
        return pendingRestart;
    }

    public void setPendingRestart(String pendingRestart) {
        this.pendingRestart = pendingRestart;
    }

    /**
     * Returns null when nothing is pending, otherwise a copy holding only pendingRestart.
     */
    @JsonIgnore
    public Filebeat getPendingRestarts() {
        // With @JsonIgnore Jackson does not add a pendingRestarts property when serializing;
        // without it each serialized Filebeat would nest another Filebeat copy.
        if (this.pendingRestart == null) {
            return null;
        }
        // The copy leaves output null, so a pending-restart report carries no hosts or
        // credentials.
        Filebeat filebeat = new Filebeat();
        filebeat.setPendingRestart(this.pendingRestart);
        return filebeat;
    }

    @Override
    public String toString() {
        // Output and Elasticsearch are printed through their own toString methods, and a null
        // output prints as null.
        return "Filebeat{output=" + output + ", pendingRestart='" + pendingRestart + "'}";
    }

    /**
     * Where the logs go.
     */
    public static class Output {

        /**
         * The only kind of output this model can hold; null when none was set.
         */
        private Elasticsearch elasticsearch;

        public Elasticsearch getElasticsearch() {
            return elasticsearch;
        }

        public void setElasticsearch(Elasticsearch elasticsearch) {
            this.elasticsearch = elasticsearch;
        }

        @Override
        public String toString() {
            return "Output{elasticsearch=" + elasticsearch + '}';
        }

        /**
         * The Elasticsearch the logs are written to.
         */
        public static class Elasticsearch {

            private String hosts;
            private String username;
            private String password;
            /**
             * The three ssl fields are stored exactly as given; nothing in this class reads or
             * checks them.
             */
            private String sslCA;
            private String sslCert;
            private String sslKey;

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

            public String getSslCA() {
                return sslCA;
            }

            public void setSslCA(String sslCA) {
                this.sslCA = sslCA;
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

            /**
             * Only hosts and username appear, so the three ssl fields are left out of the string
             * as well.
             */
            @Override
            public String toString() {
                // The password is never written out.
                return "Elasticsearch{hosts='" + hosts + "', username='" + username + "'}";
            }
        }
    }
}
