package com.zallador.pg.security;

import org.apache.rampart.policy.model.KerberosConfig;
import org.apache.synapse.MessageContext;

/**
 * Adds the host server's security information to outbound routes.
 */
public interface IOutboundISSecurityHandler {

    /**
     * Obtains a Kerberos token for the configured principal (or the caller's delegated credential
     * when isDelegationMode is true) and puts it into the outbound request's Authorization header.
     */
    void sendKerberosToken(MessageContext messageContext, KerberosConfig kerberosConfig, boolean isDelegationMode)
            throws Exception;
}
