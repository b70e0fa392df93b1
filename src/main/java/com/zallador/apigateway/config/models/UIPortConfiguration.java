/*
 * Describes the user interface listener ports as a mutable bean for JSON binding and Swagger docs.
 * BasicPort carries the settings shared by both listeners, such as port, thread limits, accept
 * count and alias. Http extends it with connection timeout and redirect port, and Https extends it
 * with SSL protocol, keystore and client authentication settings. The outer class holds one
 * optional Http and one optional Https, and its toString summarises only the port and alias of
 * each, with a fixed message for a null one. Every value, numeric or flag, is held as a String.
 */
package com.zallador.apigateway.config.models;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@ApiModel(value = "UI", description = "Used to hold the information about the user interface port configuration")
public class UIPortConfiguration {

    /**
     * The shared base for both listener types; because Http and Https inherit its getters and
     * setters, Jackson reads and writes these fields as part of either subtype's JSON.
     */
    public static class BasicPort {

        /**
         * Just a string; nothing checks that it is numeric or within the valid port range.
         */
        @ApiModelProperty(value = "Port ID")
        private String port;
        @ApiModelProperty(value = "Max HTTP Header size")
        private String maxHttpHeaderSize;
        /**
         * The thread and count limits are strings too, and no relation between the minimum and
         * maximum values is enforced here.
         */
        @ApiModelProperty(value = "Max number of threads")
        private String maxThreads;
        @ApiModelProperty(value = "Minimum spare threads")
        private String minSpareThreads;
        @ApiModelProperty(value = "Maximum spare threads")
        private String maxSpareThreads;
        @ApiModelProperty(value = "Lookups enabled")
        private String enableLookups;
        @ApiModelProperty(value = "Accept count")
        private String acceptCount;
        @ApiModelProperty(value = "Boolean value disable upload timeout")
        private String disableUploadTimeout;
        @ApiModelProperty(value = "Server")
        private String server;
        @ApiModelProperty(value = "Port alias")
        private String alias;
        @ApiModelProperty(value = "Boolean value - is enabled")
        private String enabled;
        @ApiModelProperty(value = "Port Description")
        private String description;

        public String getPort() {
            return port;
        }

        public void setPort(String port) {
            this.port = port;
        }

        public String getMaxHttpHeaderSize() {
            return maxHttpHeaderSize;
        }

        public void setMaxHttpHeaderSize(String maxHttpHeaderSize) {
            this.maxHttpHeaderSize = maxHttpHeaderSize;
        }

        public String getMaxThreads() {
            return maxThreads;
        }

        public void setMaxThreads(String maxThreads) {
            this.maxThreads = maxThreads;
        }

        public String getMinSpareThreads() {
            return minSpareThreads;
        }

        public void setMinSpareThreads(String minSpareThreads) {
            this.minSpareThreads = minSpareThreads;
        }

        public String getMaxSpareThreads() {
            return maxSpareThreads;
        }

        public void setMaxSpareThreads(String maxSpareThreads) {
            this.maxSpareThreads = maxSpareThreads;
        }

        public String getEnableLookups() {
            return enableLookups;
        }

        public void setEnableLookups(String enableLookups) {
            this.enableLookups = enableLookups;
        }

        public String getAcceptCount() {
            return acceptCount;
        }

        public void setAcceptCount(String acceptCount) {
            this.acceptCount = acceptCount;
        }

        public String getDisableUploadTimeout() {
            return disableUploadTimeout;
        }

        public void setDisableUploadTimeout(String disableUploadTimeout) {
            this.disableUploadTimeout = disableUploadTimeout;
        }

        public String getServer() {
            return server;
        }

        public void setServer(String server) {
            this.server = server;
        }

        public String getAlias() {
            return alias;
        }

        public void setAlias(String alias) {
            this.alias = alias;
        }

        public String getEnabled() {
            return enabled;
        }

        public void setEnabled(String enabled) {
            this.enabled = enabled;
        }

        public String getDescription() {
            return description;
        }

        public void setDescription(String description) {
            this.description = description;
        }
    }

    /**
     * Adds the plain-listener fields to BasicPort; redirectPort is only stored and is not acted on
     * in this class.
     */
    @ApiModel(value = "Http", description = "Used to hold the http connection details.")
    public static class Http extends BasicPort {
        @ApiModelProperty(value = "Connection timeout in ms")
        private String connectionTimeout;
        @ApiModelProperty(value = "Redirect port")
        private String redirectPort;

        public String getConnectionTimeout() {
            return connectionTimeout;
        }

        public void setConnectionTimeout(String connectionTimeout) {
            this.connectionTimeout = connectionTimeout;
        }

        public String getRedirectPort() {
            return redirectPort;
        }

        public void setRedirectPort(String redirectPort) {
            this.redirectPort = redirectPort;
        }
    }


    /**
     * Adds the TLS listener fields to BasicPort; none of them, keystorePass included, appear in
     * the outer toString summary.
     */
    @ApiModel(value = "Https", description = "Used to hold the https connection details.")
    public static class Https extends BasicPort {
        @ApiModelProperty(value = "SSL protocol version to use")
        private String sslProtocol;
        @ApiModelProperty(value = "Enable SSL protocol")
        private String sslEnabled;
        @ApiModelProperty(value = "Path to keystore file")
        private String keystoreFile;
        @ApiModelProperty(value = "Scheme for SSL communication")
        private String scheme;
        @ApiModelProperty(value = "Keystore password")
        private String keystorePass;
        @ApiModelProperty(value = "Security")
        private String secure;
        @ApiModelProperty(value = "Type of keystore file")
        private String keystoreType;
        @ApiModelProperty(value = "Certificate encoding algorithm")
        private String algorithm;
        @ApiModelProperty(value = "Client authentication enabled")
        private String clientAuth;

        public String getSslProtocol() {
            return sslProtocol;
        }

        public void setSslProtocol(String sslProtocol) {
            this.sslProtocol = sslProtocol;
        }

        public String getSslEnabled() {
            return sslEnabled;
        }

        public void setSslEnabled(String sslEnabled) {
            this.sslEnabled = sslEnabled;
        }

        public String getKeystoreFile() {
            return keystoreFile;
        }

        public void setKeystoreFile(String keystoreFile) {
            this.keystoreFile = keystoreFile;
        }

        public String getScheme() {
            return scheme;
        }

        public void setScheme(String scheme) {
            this.scheme = scheme;
        }

        public String getKeystorePass() {
            return keystorePass;
        }

        public void setKeystorePass(String keystorePass) {
            this.keystorePass = keystorePass;
        }

        public String getSecure() {
            return secure;
        }

        public void setSecure(String secure) {
            this.secure = secure;
        }

        public String getKeystoreType() {
            return keystoreType;
        }

        public void setKeystoreType(String keystoreType) {
            this.keystoreType = keystoreType;
        }

        public String getAlgorithm() {
            return algorithm;
        }

        public void setAlgorithm(String algorithm) {
            this.algorithm = algorithm;
        }

        public String getClientAuth() {
            return clientAuth;
        }

        public void setClientAuth(String clientAuth) {
            this.clientAuth = clientAuth;
        }
    }

    /**
     * Either listener may be null; toString checks each one before reading its port and alias.
     */
    private Http http;
    private Https https;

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


    /**
     * Joins the two summaries directly, with no separator between them. For example, with an Http
     * set and https null, the HTTP port and alias text is followed immediately by "no HTTPS port
     * configuration".
     */
    @Override
    public String toString() {
        return "UI Port configuration{" + httpToString() + httpsToString() + '}';
    }

    /**
     * Reads only port and alias through the inherited BasicPort getters; every other Http field is
     * left out of the summary.
     */
    private String httpToString() {
        if (http == null) {
            return "no HTTP port configuration";
        }
        return "HTTP port='" + http.getPort() + "', HTTP alias='" + http.getAlias();
    }

    /**
     * Mirrors httpToString for the Https listener, again reading only the inherited port and
     * alias.
     */
    private String httpsToString() {
        if (https == null) {
            return "no HTTPS port configuration";
        }
        return "HTTPS port='" + https.getPort() + "', HTTPS alias='" + https.getAlias();
    }

}
