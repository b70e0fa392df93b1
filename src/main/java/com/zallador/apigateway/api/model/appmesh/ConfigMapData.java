/*
 * Collects the settings for one microgateway ConfigMap and turns them into a flat map of property
 * keys to string values. Instances come only from the nested builder. Its build copies the chosen
 * fields, fixes download settings, ignore-API-name and base path to constants, and reuses the API
 * names as the pool name. getMicrogatewayProperties then emits each non-empty value under its key.
 * Name, namespace and the raw API names never enter that map.
 */
package com.zallador.apigateway.api.model.appmesh;

import java.util.HashMap;
import java.util.Map;

/**
 * A set of property values to be set within the ConfigMap
 */
public final class ConfigMapData {
    // http port exposed by the microgateway
    public static final String MCGW_PORTS_HTTP = "mcgw_ports_http";

    // URL of the Api Gateway to connect to
    public static final String MCGW_API_GATEWAY_URL = "mcgw_api_gateway_url";

    // User and password (secret) passed to the microgateway so that it can log into the API Gateway
    public static final String MCGW_API_GATEWAY_USER = "mcgw_api_gateway_user";
    public static final String MCGW_API_GATEWAY_PASS_KEY = "mcgw_api_gateway_password";

    // APIs to be downloaded to the microgateway
    public static final String MCGW_DOWNLOADS_APIS = "mcgw_downloads_apis";

    // Applications to be downloaded to the microgateway
    public static final String MCGW_DOWNLOADS_APPLICATIONS = "mcgw_downloads_applications";

    // Policies to be downloaded to the microgateway
    public static final String MCGW_DOWNLOADS_POLICIES = "mcgw_downloads_policies";

    // Logging level of the microgateway
    public static final String MCGW_LOGGING_LEVEL = "mcgw_logging_level";

    // Should the microgateway download settings from the API Gateway
    public static final String MCGW_DOWNLOAD_SETTING = "mcgw_api_gateway_download_settings";

    // Base path of the API endpoints
    public static final String MCGW_BASE_PATH = "mcgw_api_endpoint_base_path";

    // If set to true, then downstream paths don't include the individual API names
    public static final String MCGW_IGNORE_API = "mcgw_api_endpoint_ignore_api_name";

    // Name of the Microgateway Pool to be used
    public static final String MCGW_MICROGATEWAY_POOL = "mcgw_microgatewayPool_microgatewayPoolName";
    
    /**
     * Zero when the builder got no port or one that did not parse.
     */
    private int port;
    private String name;
    /**
     * Starts as the namespace constant of AppMeshConfiguration, but build overwrites it with the
     * builder's value, which may be null.
     */
    private String namespace = AppMeshConfiguration.DEFAULT_NAMESPACE;
    private String gatewayUrl;
    private String gatewayUser;
    private String gatewayPassword;
    private String apiId;
    private String apiNames;
    private String applicationNames;
    private String policyNames;
    private String logLevel;
    private String downloadSettings;
    private String basePath;
    private String ignoreApiName;
    private String microgatewayPool;
    
    /**
     * Private, so the builder is the only way in; build fills every field other than name
     * directly.
     */
    private ConfigMapData(String name) {
        this.name = name;
    }
    
    public int getPort() {
        return port;
    }
    
    public String getName() {
        return name;
    }
    
    public void setName(String name) {
        this.name = name;
    }
    
    public String getNamespace() {
        return namespace;
    }

    public String getGatewayUrl() {
        return gatewayUrl;
    }

    public String getGatewayUser() {
        return gatewayUser;
    }

    public String getGatewayPassword() {
        return gatewayPassword;
    }
    
    public String getApiId() {
        return apiId;
    }
    
    public String getApiNames() {
        return apiNames;
    }
    
    public String getApplicationNames() {
        return applicationNames;
    }

    public String getPolicyNames() {
        return policyNames;
    }

    public String getLogLevel() {
        return logLevel;
    }

    public String getDownloadSettings() {
        return downloadSettings;
    }

    public String getBasePath() {
        return basePath;
    }

    public String getIgnoreApiName() {
        return ignoreApiName;
    }

    public String getMicrogatewayPool() {
        return microgatewayPool;
    }


    /**
     * Builds a fresh map on each call. The port entry is always present, because even 0 becomes
     * the non-empty string 0, and so are the three constants set by build. A built instance
     * therefore yields at least four entries. The downloads key for APIs carries the API id, while
     * the API names appear only as the pool name.
     */
    public Map<String,String> getMicrogatewayProperties() {
        Map<String,String> properties = new HashMap<>();

        addProp(properties, MCGW_PORTS_HTTP,                    Integer.toString(getPort()));
        addProp(properties, MCGW_API_GATEWAY_URL,               getGatewayUrl());
        addProp(properties, MCGW_API_GATEWAY_USER,              getGatewayUser());
        addProp(properties, MCGW_API_GATEWAY_PASS_KEY,          getGatewayPassword());
        addProp(properties, MCGW_DOWNLOADS_APIS,                getApiId());
        addProp(properties, MCGW_DOWNLOADS_APPLICATIONS,        getApplicationNames());
        addProp(properties, MCGW_DOWNLOADS_POLICIES,            getPolicyNames());
        addProp(properties, MCGW_LOGGING_LEVEL,                 getLogLevel());
        addProp(properties, MCGW_DOWNLOAD_SETTING,              getDownloadSettings());
        addProp(properties, MCGW_BASE_PATH,                     getBasePath());
        addProp(properties, MCGW_IGNORE_API,                    getIgnoreApiName());
        addProp(properties, MCGW_MICROGATEWAY_POOL,             getMicrogatewayPool());
        
        return properties;
    }
    
    private void addProp(Map<String,String> properties, String key, String value) {
        // Null and empty values are left out rather than stored as blanks, so a missing key means
        // the setting was unset.
        if (value != null && !value.isEmpty()) {
            properties.put(key, value);
        }
    }
    
    public static class ConfigMapDataBuilder {
        /**
         * Stays 0 unless withPort parses a value.
         */
        int port;
        String name;
        String namespace = AppMeshConfiguration.DEFAULT_NAMESPACE;
        String gatewayUrl;
        String gatewayUser;
        String gatewayPassword;
        String apiId;
        String apiNames;
        String applicationNames;
        String policyNames;
        String logLevel;

        public ConfigMapDataBuilder withName(String name) {
            this.name = name;
            return this;
        }
        /**
         * Integer.parseInt throws NumberFormatException for null, non-numeric and out-of-range
         * text: abc and 99999999999 both give 0, while -1 parses and is kept as -1.
         */
        public ConfigMapDataBuilder withPort(String port) {
            try {
                this.port = Integer.parseInt(port);
            } catch (NumberFormatException e) {
                this.port = 0;  // an invalid port is mapped to 0
            }
            return this;
        }        

        public ConfigMapDataBuilder withGatewayUrl(String gatewayUrl) {
            this.gatewayUrl = gatewayUrl;
            return this;
        }
        public ConfigMapDataBuilder withGatewayUser(String gatewayUser) {
            this.gatewayUser = gatewayUser;
            return this;
        }
        public ConfigMapDataBuilder withGatewayPassword(String gatewayPassword) {
            this.gatewayPassword = gatewayPassword;
            return this;
        }
        public ConfigMapDataBuilder withApiNames(String apiNames) {
            this.apiNames = apiNames;
            return this;
        }
        public ConfigMapDataBuilder withApiId(String apiId) {
            this.apiId = apiId;
            return this;
        }
        /**
         * Overrides the default namespace; passing null leaves the built instance with a null
         * namespace.
         */
        public ConfigMapDataBuilder withNamespace(String namespace) {
            this.namespace = namespace;
            return this;
        }
        public ConfigMapDataBuilder withApplicationNames(String applicationNames) {
            this.applicationNames = applicationNames;
            return this;
        }
        public ConfigMapDataBuilder withPolicyNames(String policyNames) {
            this.policyNames = policyNames;
            return this;
        }
        public ConfigMapDataBuilder withLogLevel(String logLevel) {
            this.logLevel = logLevel;
            return this;
        }
        public ConfigMapData build() {
            ConfigMapData returnConfigMap = new ConfigMapData(name);

            returnConfigMap.apiId = apiId;
            returnConfigMap.apiNames = apiNames;
            returnConfigMap.applicationNames = applicationNames;
            returnConfigMap.namespace = namespace;
            returnConfigMap.gatewayUser = gatewayUser;
            returnConfigMap.gatewayPassword = gatewayPassword;
            returnConfigMap.gatewayUrl = gatewayUrl;
            returnConfigMap.logLevel = logLevel;
            returnConfigMap.policyNames = policyNames;
            returnConfigMap.port = port;
            // These three have no builder setters, so every built instance has downloadSettings
            // and ignoreApiName set to the string true and basePath set to /.
            returnConfigMap.downloadSettings = "true";
            returnConfigMap.ignoreApiName = "true";
            returnConfigMap.basePath = "/";
            // The pool name is the API names string, e.g. withApiNames(orders) makes both apiNames
            // and microgatewayPool equal orders.
            returnConfigMap.microgatewayPool = apiNames;
            
            return returnConfigMap;
        }
    }
}
