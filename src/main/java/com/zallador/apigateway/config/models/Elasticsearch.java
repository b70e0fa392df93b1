/*
 * Holds the data store connection settings as a mutable bean for JSON binding through Jackson and
 * for Swagger model docs. The root object nests Http, Https, Sniff and OutboundProxy holders, each
 * another plain bean. Nothing here validates or parses values, so flags such as autostart or
 * enabled stay as raw strings. Two derived views build fresh, mostly empty copies: getSecrets
 * keeps only the password fields of Http and Https, and getPendingRestarts keeps only
 * pendingRestart. Both are marked JsonIgnore, so Jackson does not emit them as extra properties
 * when the bean is serialized.
 */
package com.zallador.apigateway.config.models;

import com.fasterxml.jackson.annotation.JsonIgnore;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@ApiModel(value = "Elasticsearch", description = "Used to hold the connection of data store for the API Gateway")
public class Elasticsearch {

    @ApiModelProperty(name = "tenantId", value = "Tenant Id")
    private String tenantId;

    /**
     * Kept as one raw string; nothing in this class splits it into host and port pairs, so
     * whatever text is supplied is stored unchanged.
     */
    @ApiModelProperty(name = "hosts", value = "Elasticsearch hosts list. Hosts can be specified host1:port1,host2:port2,host3:port3")
    private String hosts;

    /**
     * A String rather than a Boolean, so any text, including null, is stored without conversion
     * and the reader decides how to interpret it.
     */
    @ApiModelProperty(value = "auto start Internal Data store. If Elasticsearch is externally configured it has to be " +
            "manually started. This property needs to be set to false to avoid auto start of Internal Data Store.")
    private String autostart;
    /**
     * Nested holders may each be null when absent from the input; getSecrets checks http and https
     * for null before copying from them.
     */
    private Http http;
    private Https https;
    private Sniff sniff;
    private OutboundProxy outboundProxy;
    /**
     * Boxed Integer, so null marks a value that was not supplied, which is distinct from zero.
     */
    @ApiModelProperty(value = "Maximum Response payload size in mb")
    private Integer clientHttpResponseSize;
    /**
     * The only field getPendingRestarts looks at; null here makes that method return null instead
     * of an object.
     */
    @ApiModelProperty(value = "Value indicate configuration is changed and restart is pending for this change to take effect")
    private String pendingRestart;

    public String getTenantId() {
        return tenantId;
    }

    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }

    public String getHosts() {
        return hosts;
    }

    public void setHosts(String hosts) {
        this.hosts = hosts;
    }

    public String getAutostart() {
        return autostart;
    }

    public void setAutostart(String autostart) {
        this.autostart = autostart;
    }

    public Http getHttp() {
        return http;
    }

    public void setHttp(Http http) {
        this.http = http;
    }

    public Https getHttps() {
        return https;
    }

    public void setHttps(Https https) {
        this.https = https;
    }

    public Sniff getSniff() {
        return sniff;
    }

    public void setSniff(Sniff sniff) {
        this.sniff = sniff;
    }

    public OutboundProxy getOutboundProxy() {
        return outboundProxy;
    }

    public void setOutboundProxy(OutboundProxy outboundProxy) {
        this.outboundProxy = outboundProxy;
    }

    public Integer getClientHttpResponseSize() {
        return clientHttpResponseSize;
    }

    public void setClientHttpResponseSize(Integer clientHttpResponseSize) {
        this.clientHttpResponseSize = clientHttpResponseSize;
    }

    public String getPendingRestart() {
        return pendingRestart;
    }

    public void setPendingRestart(String pendingRestart) {
        this.pendingRestart = pendingRestart;
    }

    /**
     * Delegates to each nested holder's own toString, so null holders appear as the word null and
     * non-null ones print whatever their own toString produces.
     */
    @Override
    public String toString() {
        return "Elasticsearch{" +
                "tenantId='" + tenantId + '\'' +
                ", hosts='" + hosts + '\'' +
                ", autostart='" + autostart + '\'' +
                ", http=" + http +
                ", https=" + https +
                ", sniff=" + sniff +
                ", outboundProxy=" + outboundProxy +
                ", clientHttpResponseSize=" + clientHttpResponseSize +
                ", pendingRestart='" + pendingRestart + '\'' +
                '}';
    }

    /**
     * Builds a new Elasticsearch whose only possibly non-null parts are the Http and Https secret
     * copies; tenantId, hosts, sniff, outboundProxy and the rest stay null. Null holders are
     * skipped rather than dereferenced, so with http set and https null the result holds an Http
     * carrying just the password and a null https. JsonIgnore stops Jackson from serializing this
     * getter as a property, which would otherwise emit a nested copy that itself exposes
     * getSecrets, without end.
     */
    @JsonIgnore
    public Elasticsearch getSecrets() {
        Elasticsearch es = new Elasticsearch();
        if (http != null) {
            es.setHttp(http.getSecrets());
        }
        if (https != null) {
            es.setHttps(https.getSecrets());
        }
        return es;
    }

    /**
     * Returns null when no restart is pending, so a caller can tell "nothing to report" apart from
     * an empty object. Otherwise it returns a new Elasticsearch carrying only pendingRestart; for
     * a value such as "true" the result has that one field set and every other field null.
     */
    @JsonIgnore
    public Elasticsearch getPendingRestarts() {
        if (this.getPendingRestart() == null) {
            return null;
        }
        Elasticsearch es = new Elasticsearch();
        es.setPendingRestart(this.getPendingRestart());
        return es;
    }

    /**
     * Plain HTTP client settings: basic-auth credentials, a keep-alive flag, connection pool sizes
     * and timeouts, with the numeric fields boxed so null marks an unset value.
     */
    @ApiModel(value = "Http", description = "Used to hold the http connection details.")
    public static class Http {
        @ApiModelProperty(value = "Elasticsearch username, which will be used in basic auth for HTTP connection")
        private String username;
        @ApiModelProperty(value = "Event Data Store/Elasticsearch password, which will be used in basic auth for HTTP connection")
        private String password;
        @ApiModelProperty(value = "To use persistent connection between APIGateway and Elasticsearch")
        private String keepAlive;
        @ApiModelProperty(value = "Maximum number of persistent connections that can be maintained between API Gateway and cluster of Elasticsearch")
        private Integer keepAliveMaxConnections;
        @ApiModelProperty(value = "Maximum number of persistent connections that can be maintained between API Gateway " +
                "and single Elasticsearch for single HTTP route.")
        private Integer keepAliveMaxConnectionsPerRoute;
        @ApiModelProperty(value = "Connection timeout in milli seconds between API Gateway and Elasticsearch")
        private Integer connectionTimeout;
        @ApiModelProperty(value = "Read timeout in milli seconds between API Gateway and Elasticsearch")
        private Integer socketTimeout;
        /**
         * Worked example of the advised formula: with 3 nodes, socketTimeout 30000 and
         * connectionTimeout 10000, the suggested value is 3 * 30000 + 10000 = 100000 ms. Nothing
         * in this class computes or enforces it.
         */
        @ApiModelProperty(value = "Time out in milli seconds to wait for retries. " +
                "It is advisable to set max retry time for a request to (number of nodes * socketTimeOut )+connectionTimeout")
        private Integer maxRetryTimeout;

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

        public String getKeepAlive() {
            return keepAlive;
        }

        public void setKeepAlive(String keepAlive) {
            this.keepAlive = keepAlive;
        }

        public Integer getKeepAliveMaxConnections() {
            return keepAliveMaxConnections;
        }

        public void setKeepAliveMaxConnections(Integer keepAliveMaxConnections) {
            this.keepAliveMaxConnections = keepAliveMaxConnections;
        }

        public Integer getKeepAliveMaxConnectionsPerRoute() {
            return keepAliveMaxConnectionsPerRoute;
        }

        public void setKeepAliveMaxConnectionsPerRoute(Integer keepAliveMaxConnectionsPerRoute) {
            this.keepAliveMaxConnectionsPerRoute = keepAliveMaxConnectionsPerRoute;
        }

        public Integer getConnectionTimeout() {
            return connectionTimeout;
        }

        public void setConnectionTimeout(Integer connectionTimeout) {
            this.connectionTimeout = connectionTimeout;
        }

        public Integer getSocketTimeout() {
            return socketTimeout;
        }

        public void setSocketTimeout(Integer socketTimeout) {
            this.socketTimeout = socketTimeout;
        }

        public Integer getMaxRetryTimeout() {
            return maxRetryTimeout;
        }

        public void setMaxRetryTimeout(Integer maxRetryTimeout) {
            this.maxRetryTimeout = maxRetryTimeout;
        }

        @Override
        public String toString() {
            return "Http{" +
                    "username='" + username + '\'' +
                    ", password='" + password + '\'' +
                    ", keepAlive=" + keepAlive +
                    ", keepAliveMaxConnections=" + keepAliveMaxConnections +
                    ", keepAliveMaxConnectionsPerRoute=" + keepAliveMaxConnectionsPerRoute +
                    ", connectionTimeout=" + connectionTimeout +
                    ", socketTimeout=" + socketTimeout +
                    ", maxRetryTimeout=" + maxRetryTimeout +
                    '}';
        }

        /**
         * Copies only the password into a new Http; username, keep-alive, pool and timeout fields
         * stay null, so the copy carries the credential without the rest of the settings.
         */
        @JsonIgnore
        public Http getSecrets() {
            Http http = new Http();
            http.setPassword(this.getPassword());
            return http;
        }
    }

    /**
     * TLS settings for the data store link: keystore and truststore paths with their passwords,
     * the alias to pick from the keystore, and the hostname-check flag, all held as strings.
     */
    public static class Https {
        /**
         * A text flag, not a Boolean; this class stores it without interpreting it or acting on
         * it.
         */
        @ApiModelProperty(value = "Boolean property to enable secure connection between API Gateway and Elasticsearch. " +
                "If this property is false none of the above properties related to HTTPS are respected.")
        private String enabled;
        @ApiModelProperty(value = "Keystore location for client authentication")
        private String keystoreFilepath;
        @ApiModelProperty(value = "Truststore location contains Elasticsearch certificate details")
        private String truststoreFilepath;
        @ApiModelProperty(value = "Alias name of the certificate that needs to be used from keystore")
        private String keystoreAlias;
        @ApiModelProperty(value = "Keystore password")
        private String keystorePassword;
        @ApiModelProperty(value = "Truststore password")
        private String truststorePassword;
        @ApiModelProperty(value = "Property to enforce hostname verification. " +
                "If it is false it will not enforce hostname verification in SSL connection.")
        private String enforceHostnameVerification;

        public String getEnabled() {
            return enabled;
        }

        public void setEnabled(String enabled) {
            this.enabled = enabled;
        }

        public String getKeystoreFilepath() {
            return keystoreFilepath;
        }

        public void setKeystoreFilepath(String keystoreFilepath) {
            this.keystoreFilepath = keystoreFilepath;
        }

        public String getTruststoreFilepath() {
            return truststoreFilepath;
        }

        public void setTruststoreFilepath(String truststoreFilepath) {
            this.truststoreFilepath = truststoreFilepath;
        }

        public String getKeystoreAlias() {
            return keystoreAlias;
        }

        public void setKeystoreAlias(String keystoreAlias) {
            this.keystoreAlias = keystoreAlias;
        }

        public String getKeystorePassword() {
            return keystorePassword;
        }

        public void setKeystorePassword(String keystorePassword) {
            this.keystorePassword = keystorePassword;
        }

        public String getTruststorePassword() {
            return truststorePassword;
        }

        public void setTruststorePassword(String truststorePassword) {
            this.truststorePassword = truststorePassword;
        }

        public String getEnforceHostnameVerification() {
            return enforceHostnameVerification;
        }

        public void setEnforceHostnameVerification(String enforceHostnameVerification) {
            this.enforceHostnameVerification = enforceHostnameVerification;
        }

        @Override
        public String toString() {
            return "Https{" +
                    "enabled=" + enabled +
                    ", keystoreFilepath='" + keystoreFilepath + '\'' +
                    ", truststoreFilepath='" + truststoreFilepath + '\'' +
                    ", keystoreAlias='" + keystoreAlias + '\'' +
                    ", keystorePassword='" + keystorePassword + '\'' +
                    ", truststorePassword='" + truststorePassword + '\'' +
                    ", enforceHostnameVerification=" + enforceHostnameVerification +
                    '}';
        }

        /**
         * Returns a new Https with just keystorePassword and truststorePassword copied over;
         * paths, alias, enabled and enforceHostnameVerification stay null.
         */
        @JsonIgnore
        public Https getSecrets() {
            Https https = new Https();
            https.setKeystorePassword(this.getKeystorePassword());
            https.setTruststorePassword(this.getTruststorePassword());
            return https;
        }
    }

    /**
     * Holds a proxy alias and an enabled flag as strings. There is no getSecrets method here, and
     * the root getSecrets does not touch outboundProxy, so that view drops proxy settings
     * entirely.
     */
    public static class OutboundProxy {
        @ApiModelProperty(value = "Boolean property to enable  outbound proxy settings between API Gateway and Elasticsearch")
        private String enabled;
        @ApiModelProperty(value = "Outbound proxy alias name that is created in API Gateway. " +
                "The alias needs to be created in API Gateway before using it here")
        private String alias;

        public String getEnabled() {
            return enabled;
        }

        public void setEnabled(String enabled) {
            this.enabled = enabled;
        }

        public String getAlias() {
            return alias;
        }

        public void setAlias(String alias) {
            this.alias = alias;
        }

        @Override
        public String toString() {
            return "OutboundProxy{" +
                    "enabled=" + enabled +
                    ", alias='" + alias + '\'' +
                    '}';
        }
    }

    /**
     * Sniffer settings; timeInterval is a boxed Long in milliseconds, so 60000 means one minute
     * and null means unset.
     */
    public static class Sniff {
        @ApiModelProperty(value = "Boolean property to enable sniffer. This property helps in adding newly added Elasticsearch node " +
                "in Elasticsearch cluster with providing its detail here. It will automatically manage the node details by " +
                "contacting Elasticsearch server")
        private String enable;
        @ApiModelProperty(value = "Time interval to refresh Elasticsearch node details in milliseconds")
        private Long timeInterval;

        public String getEnable() {
            return enable;
        }

        public void setEnable(String enable) {
            this.enable = enable;
        }

        public Long getTimeInterval() {
            return timeInterval;
        }

        public void setTimeInterval(Long timeInterval) {
            this.timeInterval = timeInterval;
        }

        @Override
        public String toString() {
            return "Sniff{" +
                    "enable=" + enable +
                    ", timeInterval=" + timeInterval +
                    '}';
        }
    }
}
