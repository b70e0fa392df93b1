/*
 * Plain mutable holder for four string settings naming a keystore, a signing alias and a
 * truststore under a configuration id, marked as a Swagger model so it shows up in generated API
 * docs.
 */
package com.zallador.apigateway.api.model.swaggerDoc;

import io.swagger.annotations.ApiModel;

@ApiModel(value="KeystoreTruststore",description = "This defines the keystore and truststore requred for the API Gateway.")
public class KeystoreTruststore {
        /**
         * No constructor sets these, so each getter returns null until its setter runs.
         */
        private String configId;
        private String keystoreName;
        private String signingAlias;
        private String truststoreName;

    public String getConfigId() {
        return configId;
    }

    /**
     * Setters store the value as given, with no checks, so null or empty strings are accepted.
     */
    public void setConfigId(String configId) {
        this.configId = configId;
    }

    public String getKeystoreName() {
        return keystoreName;
    }

    public void setKeystoreName(String keystoreName) {
        this.keystoreName = keystoreName;
    }

    public String getSigningAlias() {
        return signingAlias;
    }

    public void setSigningAlias(String signingAlias) {
        this.signingAlias = signingAlias;
    }

    public String getTruststoreName() {
        return truststoreName;
    }

    /**
     * Setting this changes only the truststore name; nothing here checks it against the keystore
     * fields.
     */
    public void setTruststoreName(String truststoreName) {
        this.truststoreName = truststoreName;
    }
}
