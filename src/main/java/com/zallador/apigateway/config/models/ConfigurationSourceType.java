/*
 * Enumerates three configuration source kinds, two of them YAML variants.
 */
package com.zallador.apigateway.config.models;

public enum ConfigurationSourceType {
    YAML,
    PROPERTIES,
    CC_YAML
}
