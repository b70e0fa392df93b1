/*
 * Holds the settings the gateway uses to reach an analytics data store: tenant, host list, HTTP
 * credentials and pooling, HTTPS key material, node sniffing, an outbound proxy alias and a
 * response size cap. Each nested static class groups one part of these settings and is reached
 * through the outer getters and setters, so any of them may be null when not supplied. Two derived
 * views build fresh, sparse copies: getSecrets keeps only the password fields of Http and Https,
 * and getPendingRestarts keeps only the restart marker. Both are marked JsonIgnore, so Jackson
 * does not emit them as extra properties when the outer object is serialized.
 */
package com.zallador.apigateway.config.models;

import com.fasterxml.jackson.annotation.JsonIgnore;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@ApiModel(value = "AnalyticsDataStore", description = "Used to hold the connection of analytics data store for the API Gateway")
public class AnalyticsDataStore {

    @ApiModelProperty(name = "tenantId", value = "Tenant Id")
    private String tenantId;

    /**
     * Nothing in this class splits or checks the list; it is stored exactly as set.
     */
    @ApiModelProperty(name = "hosts", value = "Analytics Data Store hosts list. Hosts can be specified host1:port1,host2:port2,host3:port3")
    private String hosts;

    /**
     * The nested groups below stay null until a caller or a deserializer sets them. Code that
     * reads them, such as getSecrets, must check for null first.
     */
    private Http http;

    private Https https;

    private Sniff sniff;

    private OutboundProxy outboundProxy;

    /**
     * Boxed Integer, so an absent value stays null rather than becoming 0.
     */
    @ApiModelProperty(value = "Maximum Response payload size in mb")
    private Integer clientHttpResponseSize;

    /**
     * Stored as a String, not a Boolean. getPendingRestarts only tests it for null, so any
     * non-null value, even "false", counts as a pending restart there.
     */
    @ApiModelProperty(value= "Value indicate configuration is changed and restart is pending for this change to take effect")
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

    @Override
    public String toString() {
        return "AnalyticsDataStore{" +
                "tenantId='" + tenantId + '\'' +
                ", hosts='" + hosts + '\'' +
                ", http=" + http +
                ", https=" + https +
                ", sniff=" + sniff +
                ", outboundProxy=" + outboundProxy +
                ", clientHttpResponseSize=" + clientHttpResponseSize +
                ", pendingRestart='" + pendingRestart + '\'' +
                '}';
    }

    /**
     * Returns a new AnalyticsDataStore that holds only secret fields: an Http with just its
     * password and an Https with just the keystore and truststore passwords. tenantId, hosts,
     * sniff, outboundProxy, the size cap and the restart marker are left null. A null http or
     * https stays null in the result rather than becoming an empty object. Without JsonIgnore,
     * Jackson would treat this getter as a secrets property, and each copy's own getSecrets would
     * produce another copy without end.
     */
    @JsonIgnore
    public AnalyticsDataStore getSecrets() {
        AnalyticsDataStore analyticsDataStore = new AnalyticsDataStore();
        // Null guard, because calling getSecrets on a missing nested group would throw
        // NullPointerException.
        if (http != null) {
            analyticsDataStore.setHttp(http.getSecrets());
        }
        if (https != null) {
            analyticsDataStore.setHttps(https.getSecrets());
        }
        return analyticsDataStore;
    }

    /**
     * Returns null when no restart marker is set, so callers can tell that nothing in this section
     * awaits a restart. Otherwise it returns a new object whose only non-null field is
     * pendingRestart. For example, pendingRestart "true" with hosts "a:1" yields an object with
     * pendingRestart "true" and hosts null.
     */
    @JsonIgnore
    public AnalyticsDataStore getPendingRestarts() {

        if(getPendingRestart() == null) {
            return null;
        }

        AnalyticsDataStore analyticsDataStore = new AnalyticsDataStore();
        analyticsDataStore.setPendingRestart(getPendingRestart());

        return analyticsDataStore;
    }

    /**
     * Numeric limits and timeouts are boxed Integers, so an unset value is null rather than 0.
     * keepAlive is a String flag rather than a boolean.
     */
    @ApiModel(value = "Http", description = "Used to hold the http connection details.")
    public static class Http {

        @ApiModelProperty(value = "AnalyticsDataStore username, which will be used in basic auth for HTTP connection")
        private String username;

        @ApiModelProperty(value = "AnalyticsDataStore password, which will be used in basic auth for HTTP connection")
        private String password;

        @ApiModelProperty(value = "To use persistent connection between APIGateway and AnalyticsDataStore")
        private String keepAlive;

        @ApiModelProperty(value = "Maximum number of persistent connections that can be maintained between API Gateway and cluster of AnalyticsDataStore")
        private Integer keepAliveMaxConnections;

        @ApiModelProperty(value = "Maximum number of persistent connections that can be maintained between API Gateway and single AnalyticsDataStore for single HTTP route.")
        private Integer keepAliveMaxConnectionsPerRoute;

        @ApiModelProperty(value = "Connection timeout in milli seconds between API Gateway and AnalyticsDataStore")
        private Integer connectionTimeout;

        @ApiModelProperty(value = "Read timeout in milli seconds between API Gateway and AnalyticsDataStore")
        private Integer socketTimeout;

        /**
         * For example, with 3 nodes, socketTimeout 30000 and connectionTimeout 10000, the advised
         * value is 3 * 30000 + 10000 = 100000. This class neither computes nor enforces that sum.
         */
        @ApiModelProperty(value = "Time out in milli seconds to wait for retries. It is advisable to set max retry time for a request to (number of nodes * socketTimeOut )+connectionTimeout")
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
         * Copies only the password into a new Http. username, keepAlive and all limits and
         * timeouts stay null. It is marked JsonIgnore for the same reason as the outer getSecrets.
         */
        @JsonIgnore
        public Http getSecrets() {
            Http http = new Http();
            http.setPassword(getPassword());
            return http;
        }
    }

    /**
     * enabled and enforceHostnameVerification are Strings, so no parsing or defaulting happens
     * here. The documented rule that the other fields are ignored when enabled is false is not
     * applied by this class.
     */
    public static class Https {

        @ApiModelProperty(value = "Boolean property to enable secure connection between API Gateway and AnalyticsDataStore. If this property is false none of the above properties related to HTTPS are respected.")
        private String enabled;

        @ApiModelProperty(value = "Keystore location for client authentication")
        private String keystoreFilepath;

        @ApiModelProperty(value = "Truststore location contains AnalyticsDataStore certificate details")
        private String truststoreFilepath;

        @ApiModelProperty(value = "Alias name of the certificate that needs to be used from keystore")
        private String keystoreAlias;

        @ApiModelProperty(value = "Keystore password")
        private String keystorePassword;

        @ApiModelProperty(value = "Truststore password")
        private String truststorePassword;

        @ApiModelProperty(value = "Property to enforce hostname verification. If it is false it will not enforce hostname verification in SSL connection.")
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
         * Builds a new Https that carries only keystorePassword and truststorePassword. The file
         * paths, the alias and both flags are left null, so the result holds no location data.
         */
        @JsonIgnore
        public Https getSecrets() {
            Https https = new Https();
            https.setKeystorePassword(getKeystorePassword());
            https.setTruststorePassword(getTruststorePassword());
            return https;
        }

    }

    /**
     * alias names a proxy defined elsewhere in the gateway. enabled is a String flag that this
     * class neither parses nor checks against alias. OutboundProxy has no getSecrets, so the outer
     * getSecrets never copies it.
     */
    public static class OutboundProxy {

        @ApiModelProperty(value = "Boolean property to enable  outbound proxy settings between API Gateway and AnalyticsDataStore")
        private String enabled;

        @ApiModelProperty(value = "Outbound proxy alias name that is created in API Gateway. The alias needs to be created in API Gateway before using it here")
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
     * enable is a String flag, and timeInterval is a boxed Long in milliseconds that is null when
     * unset. Sniff has no secrets or pending-restart view, so both derived views of the outer
     * class leave it null.
     */
    public static class Sniff {

        @ApiModelProperty(value = "Boolean property to enable sniffer. This property helps in adding newly added AnalyticsDataStore node in AnalyticsDataStore cluster with providing its detail here. It will automatically manage the node details by contacting AnalyticsDataStore server")
        private String enable;

        @ApiModelProperty(value = "Time interval to refresh AnalyticsDataStore node details in milliseconds")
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
