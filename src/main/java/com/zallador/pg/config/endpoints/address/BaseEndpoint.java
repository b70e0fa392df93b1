package com.zallador.pg.config.endpoints.address;

import java.util.HashMap;
import java.util.Map;

import org.apache.synapse.endpoints.AbstractEndpoint;

import com.zallador.apigateway.api.model.rest.MethodType;

/**
 * A target endpoint of the gateway: the synapse endpoint definition (address, read timeout) plus
 * the HTTP method to call it with, its SSL settings, its connect timeout and the values that
 * replace the aliases of its address.
 */
public abstract class BaseEndpoint extends AbstractEndpoint {

    private MethodType httpMethod;

    private SSLConfig sslConfig;

    private long connectTimeoutDuration;

    private Map<String, String> aliasValuesMap = new HashMap<>();

    public MethodType getHttpMethod() {
        return httpMethod;
    }

    public void setHttpMethod(MethodType httpMethod) {
        this.httpMethod = httpMethod;
    }

    public SSLConfig getSslConfig() {
        return sslConfig;
    }

    public void setSslConfig(SSLConfig sslConfig) {
        this.sslConfig = sslConfig;
    }

    /**
     * @return the connect timeout in milliseconds; 0 when not set
     */
    public long getConnectTimeoutDuration() {
        return connectTimeoutDuration;
    }

    public void setConnectTimeoutDuration(long connectTimeoutDuration) {
        this.connectTimeoutDuration = connectTimeoutDuration;
    }

    /**
     * @return the alias (as written in the address) to value map; never null, changes are kept
     */
    public Map<String, String> getAliasValuesMap() {
        return aliasValuesMap;
    }

    public void setAliasValuesMap(Map<String, String> aliasValuesMap) {
        this.aliasValuesMap = aliasValuesMap == null ? new HashMap<>() : aliasValuesMap;
    }
}
