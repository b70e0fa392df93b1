/*
 * Request to create or update an endpoint alias in a deployment: the base class carries the
 * description and alias type, and this class adds the target endpoint value, timeouts, key and
 * store alias names and SOAP-related settings, all plain values read and written through getters
 * and setters.
 */
package com.zallador.apigateway.api.model.deployment.alias;

import com.zallador.apigateway.api.model.alias.AliasType;

public class EndpointAliasUpdateRequest extends AliasUpdateRequest {
    private String endpointValue;
    /**
     * Integer rather than int, so a timeout left out of the request stays null and can be told
     * apart from an explicit 0; the same holds for readTimeout.
     */
    private Integer connectionTimeout;
    private Integer readTimeout;
    private String keyAlias;
    private String keystoreAlias;
    private String trustStoreAlias;
    private String soapOptimzation;
    private String wssHeaders;

    /**
     * Every instance starts with alias type endpoint.
     */
    public EndpointAliasUpdateRequest() {
        super();
        // Writes the inherited protected field directly; setAliasType can still replace it
        // afterwards, so the endpoint type holds only until a caller changes it.
        this.aliasType = AliasType.endpoint;
    }

    public String getEndpointValue() {
        return endpointValue;
    }

    public void setEndpointValue(String endpointValue) {
        this.endpointValue = endpointValue;
    }

    public Integer getConnectionTimeout() {
        return connectionTimeout;
    }

    public void setConnectionTimeout(Integer connectionTimeout) {
        this.connectionTimeout = connectionTimeout;
    }

    public Integer getReadTimeout() {
        return readTimeout;
    }

    public void setReadTimeout(Integer readTimeout) {
        this.readTimeout = readTimeout;
    }

    public String getKeyAlias() {
        return keyAlias;
    }

    public void setKeyAlias(String keyAlias) {
        this.keyAlias = keyAlias;
    }

    public String getKeystoreAlias() {
        return keystoreAlias;
    }

    public void setKeystoreAlias(String keystoreAlias) {
        this.keystoreAlias = keystoreAlias;
    }

    public String getTrustStoreAlias() {
        return trustStoreAlias;
    }

    public void setTrustStoreAlias(String trustStoreAlias) {
        this.trustStoreAlias = trustStoreAlias;
    }

    public String getSoapOptimzation() {
        return soapOptimzation;
    }

    public void setSoapOptimzation(String soapOptimzation) {
        this.soapOptimzation = soapOptimzation;
    }

    public String getWssHeaders() {
        return wssHeaders;
    }

    public void setWssHeaders(String wssHeaders) {
        this.wssHeaders = wssHeaders;
    }
}
