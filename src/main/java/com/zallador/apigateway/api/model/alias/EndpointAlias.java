/*
 * Models an alias that points at a backend endpoint: its URI, connect and read timeouts in
 * seconds, SOAP optimization choice, whether security headers are passed on, and the keystore, key
 * and truststore aliases it refers to. It holds no secrets of its own, so the secrets hooks are
 * explicit no-ops, and it hands itself to the serializer and deserializer so their EndpointAlias
 * overloads run. getType returns a constant, which the Alias constructor turns into the type
 * string "endpoint".
 */
package com.zallador.apigateway.api.model.alias;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;

import io.swagger.annotations.ApiModelProperty;

import java.util.List;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class EndpointAlias extends Alias {

    private static final long serialVersionUID = -2654719669968590917L;

    /*
     * the URI or components of URI such as service name
     */
    @ApiModelProperty(name = "endPointURI", value = "the default URI or components of the URI such as service name")
    String endPointURI;

    /*
     * It is measured in seconds
     */
    @ApiModelProperty(name = "connectionTimeout", value ="time interval (in seconds) after which a connection attempt times out")
    int connectionTimeout;

    /*
     * It is measured in seconds
     */
    @ApiModelProperty(name = "readTimeout", value = "time interval (in seconds) after which a socket read attempt times out")
    int readTimeout;

    /*
     * duration to suspend the request
     */
    @ApiModelProperty(name = "suspendDurationOnFailure", value = "Time to suspend the request upon a failure", hidden = true)
    int suspendDurationOnFailure;

    @ApiModelProperty(name = "optimizationTechnique", value = "Type of optimization technique used for SOAP messages")
    SOAPOptimizationType optimizationTechnique;

    @ApiModelProperty(name = "passSecurityHeaders", value = "Boolean value whether to pass security headers or not")
    boolean passSecurityHeaders;

    /*
     * keyStore alias
     */
    @ApiModelProperty(name = "keystoreAlias", value = "Keystore alias name that is used for the signing/encryption")
    String keystoreAlias;

    /*
     * keyStore key alias
     */
    @ApiModelProperty(name = "keyAlias", value = "Key alias in the particular keyStore")
    String keyAlias;

    /*
     * trustStore alias
     */
    @ApiModelProperty(name = "truststoreAlias", value = "Truststore alias name is used to validate the server certificate")
    String truststoreAlias;

    public EndpointAlias() {
        super();
    }

    public String getEndPointURI() {
        return endPointURI;
    }

    public void setEndPointURI(String endPointURI) {
        this.endPointURI = endPointURI;
    }

    @JsonIgnore
    public String getUri() {
        return this.endPointURI;
    }

    @JsonIgnore
    public void setUri(String endPointURI) {
        this.endPointURI = endPointURI;
    }

    public int getConnectionTimeout() {
        return connectionTimeout;
    }

    public void setConnectionTimeout(int connectionTimeout) {
        this.connectionTimeout = connectionTimeout;
    }

    public int getReadTimeout() {
        return readTimeout;
    }

    public void setReadTimeout(int readTimeout) {
        this.readTimeout = readTimeout;
    }

    public int getSuspendDurationOnFailure() {
        return suspendDurationOnFailure;
    }

    public void setSuspendDurationOnFailure(int suspendDurationOnFailure) {
        this.suspendDurationOnFailure = suspendDurationOnFailure;
    }

    public SOAPOptimizationType getOptimizationTechnique() {
        return optimizationTechnique;
    }

    public void setOptimizationTechnique(SOAPOptimizationType optimizationTechnique) {
        this.optimizationTechnique = optimizationTechnique;
    }

    public boolean isPassSecurityHeaders() {
        return passSecurityHeaders;
    }

    public void setPassSecurityHeaders(boolean passSecurityHeaders) {
        this.passSecurityHeaders = passSecurityHeaders;
    }

    public String getKeystoreAlias() {
        return keystoreAlias;
    }

    public void setKeystoreAlias(String keystoreAlias) {
        this.keystoreAlias = keystoreAlias;
    }

    public String getKeyAlias() {
        return keyAlias;
    }

    public void setKeyAlias(String keyAlias) {
        this.keyAlias = keyAlias;
    }

    public String getTruststoreAlias() {
        return truststoreAlias;
    }

    public void setTruststoreAlias(String truststoreAlias) {
        this.truststoreAlias = truststoreAlias;
    }

    @Override
    public AliasType getType(){
        return AliasType.endpoint;
    }

    @Override
    public void saveSecrets(SecretsStore.Writer secretsStoreWriter) throws Exception {
    }

    @Override
    public void retrieveSecrets(SecretsStore.Reader secretsStoreReader) {
    }

    @Override
    public void cleanSecrets(SecretsStore.Cleaner secretsStoreCleaner) {
    }

    @Override
    public void serializeProperties(AliasSerializer serializer) throws Exception {
        // Overload resolution picks serialize(EndpointAlias) at compile time because this has
        // static type EndpointAlias here.
        serializer.serialize(this);
    }

    @Override
    public void deserializeProperties(AliasDeserializer deserializer) throws Exception {
        deserializer.deserialize(this);
    }

    @Override
    public void computeHandles(List<String> passmanHandles) {
    }
    @Override
    public String toString() {
        // Extends the base text, e.g. "EndpointAlias alias, name: svc, id: 7, endPointURI: null"
        // when no URI is set.
        return super.toString() + ", endPointURI: " + endPointURI;
    }

}
