// Stand-in for the host server's OAuth configuration class (not served by any registry): only the members this project calls.
package com.zallador.is.oauth.config;

import java.io.Serializable;

/** Which OAuth grant types a client may use. */
public class AllowedGrants implements Serializable {

    private static final long serialVersionUID = 1L;

    private final boolean authCodeAllowed;
    private final boolean implicitAllowed;
    private final boolean clientCredentialsAllowed;
    private final boolean ownerCredentialsAllowed;

    public AllowedGrants(boolean authCodeAllowed, boolean implicitAllowed, boolean clientCredentialsAllowed,
            boolean ownerCredentialsAllowed) {
        this.authCodeAllowed = authCodeAllowed;
        this.implicitAllowed = implicitAllowed;
        this.clientCredentialsAllowed = clientCredentialsAllowed;
        this.ownerCredentialsAllowed = ownerCredentialsAllowed;
    }

    public boolean isAuthCodeAllowed() {
        return authCodeAllowed;
    }

    public boolean isImplicitAllowed() {
        return implicitAllowed;
    }

    public boolean isClientCredentialsAllowed() {
        return clientCredentialsAllowed;
    }

    public boolean isOwnerCredentialsAllowed() {
        return ownerCredentialsAllowed;
    }
}
