package com.zallador.pg.authmode.handlers;

import org.apache.rampart.policy.model.KerberosConfig;

/**
 * Security settings of an outbound HTTP route: the Kerberos configuration the transport-level
 * authentication handlers fill in and send.
 */
public class HTTPTransportSecurityOutboundConfig {

    private KerberosConfig kerberosConfig;

    public HTTPTransportSecurityOutboundConfig() {
    }

    public HTTPTransportSecurityOutboundConfig(KerberosConfig kerberosConfig) {
        this.kerberosConfig = kerberosConfig;
    }

    public KerberosConfig getKerberosConfig() {
        return kerberosConfig;
    }

    public void setKerberosConfig(KerberosConfig kerberosConfig) {
        this.kerberosConfig = kerberosConfig;
    }
}
