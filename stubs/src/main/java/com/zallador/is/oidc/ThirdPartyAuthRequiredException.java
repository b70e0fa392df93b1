// Stand-in for the host server's OpenID Connect client (not served by any registry): only the members this project calls.
package com.zallador.is.oidc;

/** The user must authenticate again at the third-party identity provider. */
public class ThirdPartyAuthRequiredException extends Exception {

    private static final long serialVersionUID = 1L;
}
