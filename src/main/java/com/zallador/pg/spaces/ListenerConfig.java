/*
 * Holds, as a bean bound from JSON, where this node's data warp listener listens and which key
 * store aliases its TLS settings are read from. Unknown JSON properties are ignored, and the class
 * only stores and prints these values.
 */
package com.zallador.pg.spaces;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.zallador.pg.ports.RemotePortConfig;

/**
 * The data warp listener of this node: where it listens, and the key store aliases of its TLS
 * settings.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ListenerConfig {

    /**
     * The node name of this listener is what SimpleDataSpaceConfig.getNodeName reports; when that
     * name is null or empty it reports UNKNOWN instead.
     */
    private RemotePortConfig listener;

    private String keyStoreAlias;

    private String keyAlias;

    private String trustStoreAlias;

    /**
     * Stored and printed here only; what it changes depends on the code that builds the TLS
     * settings from this configuration.
     */
    private boolean insecureTrustManager;

    public RemotePortConfig getListener() {
        return listener;
    }

    public void setListener(RemotePortConfig listener) {
        this.listener = listener;
    }

    public String getKeyStoreAlias() {
        return keyStoreAlias;
    }

    public void setKeyStoreAlias(String keyStoreAlias) {
        this.keyStoreAlias = keyStoreAlias;
    }

    public String getKeyAlias() {
        return keyAlias;
    }

    public void setKeyAlias(String keyAlias) {
        this.keyAlias = keyAlias;
    }

    public String getTrustStoreAlias() {
        return trustStoreAlias;
    }

    public void setTrustStoreAlias(String trustStoreAlias) {
        this.trustStoreAlias = trustStoreAlias;
    }

    public boolean isInsecureTrustManager() {
        return insecureTrustManager;
    }

    public void setInsecureTrustManager(boolean insecureTrustManager) {
        this.insecureTrustManager = insecureTrustManager;
    }

    @Override
    public String toString() {
        // Prints only the aliases and the flag, and SimpleDataSpace.activate writes this text to
        // the debug log as part of the configuration.
        return "ListenerConfig{listener=" + listener + ", keyStoreAlias='" + keyStoreAlias + "', keyAlias='" + keyAlias
                + "', trustStoreAlias='" + trustStoreAlias + "', insecureTrustManager=" + insecureTrustManager + "}";
    }
}
