package com.zallador.apigateway.api.model.configuration;

/**
 * Enumerator describing different allowed configuration data types that belongs to Configuration API.
 * 
 *
 */
public enum ConfigDataType {
    /**
     * Constants are lower case, and Enum.valueOf matches names case-sensitively, so only "alias"
     * and "assertion" parse.
     */
    alias, assertion
}
