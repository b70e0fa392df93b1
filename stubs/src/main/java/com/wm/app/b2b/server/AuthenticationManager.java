// Stand-in for the host server's class (not served by any registry): only the members this project calls.
package com.wm.app.b2b.server;

import java.util.Arrays;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.auth.login.Configuration;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;

import com.wm.app.b2b.server.auth.ISCredentials;

/**
 * Authenticates users of the host. With a JAAS configuration that defines the login context, the
 * context's login modules decide (fed the user name and password); otherwise the credentials are
 * checked against the local users (enabled user, same password).
 */
public final class AuthenticationManager {

    private AuthenticationManager() {
    }

    /** JAAS is used unless the System property {@code watt.server.auth.jaas.enabled} is "false". */
    public static boolean isJaasEnabled() {
        return !"false".equalsIgnoreCase(System.getProperty("watt.server.auth.jaas.enabled"));
    }

    /**
     * The authenticated user, or null when the credentials are not accepted.
     *
     * @param subject     unused by this host (may be null)
     * @param certificate unused by this host (may be null)
     */
    public static User authenticate_JAAS(ISCredentials creds, Object subject, Object certificate, String contextName) {
        if (creds == null || creds.getUserName() == null) {
            return null;
        }
        Configuration config;
        try {
            config = Configuration.getConfiguration();
        } catch (SecurityException e) {
            config = null;
        }
        if (isJaasEnabled() && config != null && config.getAppConfigurationEntry(contextName) != null) {
            try {
                LoginContext login = new LoginContext(contextName, callbacks -> {
                    for (Callback callback : callbacks) {
                        if (callback instanceof NameCallback) {
                            ((NameCallback) callback).setName(creds.getQualifiedName());
                        } else if (callback instanceof PasswordCallback) {
                            ((PasswordCallback) callback).setPassword(creds.getPassword());
                        } else {
                            throw new UnsupportedCallbackException(callback);
                        }
                    }
                });
                login.login();
            } catch (LoginException e) {
                return null;
            }
            User user = UserManager.getUser(creds.getUserName());
            return user != null ? user : new User(creds.getUserName());
        }
        User user = UserManager.getUser(creds.getUserName());
        if (user == null || !user.isEnabled() || user.getPassword() == null || creds.getPassword() == null) {
            return null;
        }
        char[] stored = user.getPassword().toCharArray();
        boolean match = Arrays.equals(stored, creds.getPassword());
        Arrays.fill(stored, '\0');
        return match ? user : null;
    }
}
