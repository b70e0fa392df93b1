package com.zallador.pg.config;

import javax.xml.namespace.QName;

/**
 * Element names of the send mediator and its endpoints in the synapse configuration.
 */
public final class PGSendMediatorFactory {

    public static final String SYNAPSE_NS = "http://ws.apache.org/ns/synapse";

    public static final QName SEND_Q = new QName(SYNAPSE_NS, "send");

    public static final QName ENDPOINT_Q = new QName(SYNAPSE_NS, "endpoint");

    public static final QName LOADBALANACE_ENDPOINT_Q = new QName(SYNAPSE_NS, "loadbalance");

    private PGSendMediatorFactory() {
    }
}
