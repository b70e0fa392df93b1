package com.zallador.pg.security;

import org.apache.synapse.MessageContext;

/**
 * Authenticates users against the hosting server's user store and resolves token-signing
 * certificates of authorization servers.
 */
public interface IAuthenticationManager {

    /**
     * @return true when the user name and password are valid (messageContext may be null).
     */
    boolean isUserAuthenticated(MessageContext messageContext, String username, char[] password);

    /**
     * @return the certificate (or public key) that verifies tokens of the issuer, or null when none
     *         is found.
     */
    String getCertificate(String authServerAlias, String issuer, String jwksUri, String kid);
}
