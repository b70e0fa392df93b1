/*
 * Carries one gateway configuration, and optionally its pipeline form, to the updaters and readers
 * that act on it, along with two flags they share. getAsConfigProperties flattens the
 * configuration into a map of string properties; the map is built lazily and rebuilt only when
 * propertiesChanged is set. Updaters can raise dirtyConfig, and the loading manager checks it
 * after a startup run.
 */
package com.zallador.apigateway.config;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.dataformat.javaprop.JavaPropsMapper;
import com.zallador.apigateway.config.models.APIGatewayConfig;
import com.zallador.apigateway.config.models.APIGatewayYAMLConfig;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.wm.data.IData;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class ConfigurationContext {

    private static final PGLoggingResources LOG_RES = new PGLoggingResources(ConfigurationContext.class,
            ILoggerProvider.LoggingFacility.CONFIGURATION);

    private APIGatewayConfig apiGatewayConfig;
    private IData apiGatewayConfigIData;
    private Map<String, String> configProperties;
    /**
     * When true, the next getAsConfigProperties call rebuilds the cached map; initConfigProperties
     * clears it.
     */
    private boolean propertiesChanged;
    private boolean dirtyConfig;

    public ConfigurationContext(APIGatewayConfig config, IData configIData) {
        this.apiGatewayConfig = config;
        this.apiGatewayConfigIData = configIData;
    }

    public APIGatewayConfig getApiGatewayConfig() {
        return apiGatewayConfig;
    }

    public IData getApiGatewayConfigIData() {
        return apiGatewayConfigIData;
    }

    public void setPropertiesChanged(boolean propertiesChanged) {
        this.propertiesChanged = propertiesChanged;
    }

    public boolean isDirtyConfig() {
        return dirtyConfig;
    }

    public void setDirtyConfig(boolean dirtyConfig) {
        this.dirtyConfig = dirtyConfig;
    }

    /**
     * Returns the cached map itself, so a caller's edits stay until the next rebuild.
     */
    public Map<String, String> getAsConfigProperties() {
        if (configProperties == null || propertiesChanged) {
            initConfigProperties();
        }
        return configProperties;
    }

    private void initConfigProperties() {
        LOG_RES.logger().debugString("initConfigProperties");
        // A fresh map replaces the old one, so after an IOException the result is empty rather
        // than stale.
        configProperties = new HashMap<>();
        JavaPropsMapper mapper = new JavaPropsMapper();
        // Null fields produce no key at all, instead of an empty value.
        mapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
        try {
            // The wrapper roots the generated keys, which are dotted paths of nested property
            // names, at itself rather than at the gateway config.
            APIGatewayYAMLConfig yamlConfig = new APIGatewayYAMLConfig();
            yamlConfig.setApigw(apiGatewayConfig);
            Properties props = mapper.writeValueAsProperties(yamlConfig);
            props.stringPropertyNames().forEach(k -> configProperties.put(k, props.getProperty(k)));
        } catch (IOException e) {
            LOG_RES.logger().errorStackTrace("Error while extracting Properties from APIGatewayConfig", e);
        }
        LOG_RES.logger().debugString("initConfigProperties, configProperties = " + configProperties);
        // Cleared even after a failed extraction, so the empty map is kept until someone sets the
        // flag again.
        propertiesChanged = false;
    }
}
