// Stand-in for the host server's class (not served by any registry): only the members this project calls.
package com.wm.app.b2b.server.auth.jaas;

import java.util.HashMap;
import java.util.Map;

import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.auth.login.LoginException;
import javax.security.auth.spi.LoginModule;

import com.wm.app.b2b.server.auth.ISCredentials;
import com.zallador.security.jaas.login.SagCredentials;
import com.zallador.security.jaas.principals.SagUserPrincipal;

/**
 * The host's SAML login module. The credentials come from the shared state ("SagCredentials") or
 * from name/password callbacks; authenticate decides. This stand-in host trusts no SAML issuer, so
 * its own authenticate accepts no assertion; subclasses decide on their own grounds. On commit the
 * authenticated user is added to the subject as a principal.
 */
public class SamlOSGiLoginModule implements LoginModule {

    protected Subject subject;
    protected CallbackHandler callbackHandler;
    protected Map<String, Object> sharedState = new HashMap<>();
    protected Map<String, ?> options = new HashMap<>();
    protected String userId;
    private boolean succeeded;
    private SagUserPrincipal principal;

    @Override
    @SuppressWarnings("unchecked")
    public void initialize(Subject subject, CallbackHandler callbackHandler, Map<String, ?> sharedState,
            Map<String, ?> options) {
        this.subject = subject;
        this.callbackHandler = callbackHandler;
        if (sharedState != null) {
            this.sharedState = (Map<String, Object>) sharedState;
        }
        if (options != null) {
            this.options = options;
        }
    }

    @Override
    public boolean login() throws LoginException {
        SagCredentials creds = (SagCredentials) sharedState.get("SagCredentials");
        if (creds == null && callbackHandler != null) {
            NameCallback name = new NameCallback("user");
            PasswordCallback password = new PasswordCallback("password", false);
            try {
                callbackHandler.handle(new Callback[] {name, password});
            } catch (UnsupportedCallbackException | java.io.IOException e) {
                throw new LoginException(e.getMessage());
            }
            creds = ISCredentials.create(name.getName(), password.getPassword());
        }
        if (creds == null) {
            throw new LoginException("No credentials");
        }
        if (userId == null) {
            userId = creds.getQualifiedName();
        }
        succeeded = authenticate(creds);
        return succeeded;
    }

    /**
     * Checks the SAML assertion of the credentials against the trusted issuers; this stand-in host
     * has none, so no assertion passes.
     */
    protected boolean authenticate(SagCredentials creds) throws LoginException {
        return false;
    }

    @Override
    public boolean commit() throws LoginException {
        if (!succeeded) {
            return false;
        }
        if (subject != null && userId != null) {
            principal = new SagUserPrincipal(userId, userId);
            subject.getPrincipals().add(principal);
        }
        return true;
    }

    @Override
    public boolean abort() throws LoginException {
        boolean result = succeeded;
        logout();
        return result;
    }

    @Override
    public boolean logout() throws LoginException {
        if (subject != null && principal != null) {
            subject.getPrincipals().remove(principal);
        }
        principal = null;
        succeeded = false;
        userId = null;
        return true;
    }
}
