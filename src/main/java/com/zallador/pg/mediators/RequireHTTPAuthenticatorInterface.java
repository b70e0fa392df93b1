package com.zallador.pg.mediators;

import org.apache.synapse.MessageContext;

import com.zallador.pg.utils.UsernamePassword;

/**
 * Authenticates the user of an HTTP request (bean "requireHTTPAuthenticator").
 */
public interface RequireHTTPAuthenticatorInterface {

    /**
     * @return true when the user name and password identify a user of the server
     */
    boolean isUserAuthenticated(MessageContext context, String userName, String password,
            UsernamePassword credentials);
}
