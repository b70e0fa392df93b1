// Stand-in for the host server's class (not served by any registry): only the members this project calls.
package com.wm.security;

import com.webmethods.sc.security.passman.PasswordManager;

/** The host's store of outbound passwords: one password manager shared by the whole server. */
public final class OutboundPasswordStore {

    private static final PasswordManager MANAGER = new PasswordManager();

    private OutboundPasswordStore() {
    }

    public static PasswordManager getSCPasswordManager() {
        return MANAGER;
    }
}
