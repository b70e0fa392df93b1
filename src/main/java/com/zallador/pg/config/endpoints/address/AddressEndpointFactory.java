/*
 * Holds the qualified names of an address endpoint's address, connectTimeout and duration
 * elements, all in the synapse namespace; the private constructor keeps the class from being
 * instantiated.
 */
package com.zallador.pg.config.endpoints.address;

import javax.xml.namespace.QName;

/**
 * Element names of an address endpoint in the synapse configuration.
 */
public final class AddressEndpointFactory {

    public static final String SYNAPSE_NS = "http://ws.apache.org/ns/synapse";

    public static final QName Q_EL_ADDR = new QName(SYNAPSE_NS, "address");

    public static final QName Q_EL_CONNECT_TO = new QName(SYNAPSE_NS, "connectTimeout");

    public static final QName Q_EL_DURATION = new QName(SYNAPSE_NS, "duration");

    private AddressEndpointFactory() {
    }
}
