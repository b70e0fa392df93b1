// Stand-in for the cloud identity manager client (not served by any registry): only the members this project calls.
package com.zallador.sci.idm.client.auth;

import java.net.URI;

import javax.security.auth.login.LoginException;

import com.zallador.sci.entities.SAGPrincipal;
import com.zallador.sci.idm.client.core.Credentials;

/**
 * Authenticates users against the cloud identity manager at the configured URL. The identity
 * manager is a separate cloud product that no registry serves and this stand-in does not
 * implement, so every authentication is refused.
 */
public class SAGCloudIDMAuthenticator {

    private final URI identityManager;

    public SAGCloudIDMAuthenticator(URI identityManager) {
        this.identityManager = identityManager;
    }

    public SAGPrincipal<AuthenticationResponse> authenticate(Credentials credentials) throws LoginException {
        if (identityManager == null) {
            throw new LoginException("no cloud identity manager URL is configured");
        }
        throw new LoginException("cloud identity manager " + identityManager + " is not available");
    }
}
