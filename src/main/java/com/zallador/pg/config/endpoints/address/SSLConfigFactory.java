package com.zallador.pg.config.endpoints.address;

import javax.xml.namespace.QName;

/**
 * Element names of the SSL settings of an endpoint in the synapse configuration.
 */
public final class SSLConfigFactory {

    public static final String SYNAPSE_NS = "http://ws.apache.org/ns/synapse";

    public static final QName Q_EL_SSL_CONFIG = new QName(SYNAPSE_NS, "sslConfig");

    public static final QName Q_EL_KS_ALIAS = new QName(SYNAPSE_NS, "keystoreAlias");

    public static final QName Q_EL_KEY_ALIAS = new QName(SYNAPSE_NS, "keyAlias");

    public static final QName Q_EL_TS_ALIAS = new QName(SYNAPSE_NS, "truststoreAlias");

    private SSLConfigFactory() {
    }
}
