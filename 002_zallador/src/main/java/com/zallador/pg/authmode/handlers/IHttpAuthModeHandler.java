package com.zallador.pg.authmode.handlers;

import org.apache.synapse.MessageContext;

/**
 * Applies one authentication scheme to an outbound HTTP route, in each of the credential modes a
 * route can be configured with.
 */
public interface IHttpAuthModeHandler {

    /** Uses the credentials stored under the given password handle. */
    void handleNewMode(MessageContext synCtx, HTTPTransportSecurityOutboundConfig config, String pwdHandleName)
            throws Exception;

    /** Uses the credential delegated by the caller. */
    void handleDelegationMode(MessageContext synCtx, HTTPTransportSecurityOutboundConfig config, String pwdHandleName)
            throws Exception;

    /** Uses the credentials of the incoming request. */
    void handleIncomingMode(MessageContext synCtx, HTTPTransportSecurityOutboundConfig config) throws Exception;

    /** Passes the incoming Kerberos authorization on as it came. */
    void handleIncomingKerberosMode(MessageContext synCtx, HTTPTransportSecurityOutboundConfig config) throws Exception;
}
