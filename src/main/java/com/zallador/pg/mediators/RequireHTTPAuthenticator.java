package com.zallador.pg.mediators;

import org.apache.synapse.MessageContext;

import com.wm.app.b2b.server.AuthenticationManager;
import com.wm.app.b2b.server.User;
import com.wm.app.b2b.server.auth.ISCredentials;
import com.zallador.pg.utils.UsernamePassword;

/**
 * Checks a user name and password against the users of the hosting server, through its JAAS login
 * (context MEDIATOR_INBOUND_BASIC), with the domain of the credentials when one is given. The
 * authenticated user's name is set on the message context as "is.currentUser".
 */
public class RequireHTTPAuthenticator implements RequireHTTPAuthenticatorInterface {

    @Override
    public boolean isUserAuthenticated(MessageContext context, String userName, String password,
            UsernamePassword credentials) {
        if (userName == null || password == null) {
            return false;
        }
        ISCredentials creds = ISCredentials.create(userName, password.toCharArray());
        if (credentials != null && credentials.getDomainName() != null) {
            creds.setDomainName(credentials.getDomainName());
        }
        User user = AuthenticationManager.authenticate_JAAS(creds, null, null, "MEDIATOR_INBOUND_BASIC");
        if (user == null) {
            return false;
        }
        if (context != null) {
            context.setProperty("is.currentUser", user.getName());
        }
        return true;
    }
}
