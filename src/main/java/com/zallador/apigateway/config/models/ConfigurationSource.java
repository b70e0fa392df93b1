package com.zallador.apigateway.config.models;

import java.util.Map;

/**
 * A source the gateway configuration is read from (config-sources.yml): its type (YAML,
 * properties...), its properties (e.g. "location" of the file) and whether the gateway may write
 * configuration changes back to it.
 */
public class ConfigurationSource {

    private ConfigurationSourceType type;
    private boolean allowEdit;
    private Map<String, Object> properties;

    public ConfigurationSourceType getType() {
        return type;
    }

    public void setType(ConfigurationSourceType type) {
        this.type = type;
    }

    public boolean isAllowEdit() {
        return allowEdit;
    }

    public void setAllowEdit(boolean allowEdit) {
        this.allowEdit = allowEdit;
    }

    public Map<String, Object> getProperties() {
        return properties;
    }

    public void setProperties(Map<String, Object> properties) {
        this.properties = properties;
    }

    @Override
    public String toString() {
        return "ConfigurationSource{type=" + type + ", allowEdit=" + allowEdit + ", properties=" + properties + '}';
    }
}
