// Stand-in for the host server's OpenID Connect client (not served by any registry): only the members this project calls.
package com.zallador.is.oidc;

import com.webmethods.sc.LocalizedMessage;

public final class IdProviderHelper {

    private IdProviderHelper() {
    }

    /** The message code with its arguments (see LocalizedMessage). */
    public static String formatMessage(String key, Object[] args) {
        return new LocalizedMessage(key, args).getMessage();
    }
}
