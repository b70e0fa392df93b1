// Stand-in for the host server's class (not served by any registry): only the members this project calls.
package com.wm.app.b2b.server.ldap;

/**
 * The host's LDAP user manager; it exists only while an LDAP directory is configured, which the
 * stand-in host does through {@link #configure()} (no directory by default).
 */
public class LDAPUserManagerV2 {

    private static volatile LDAPUserManagerV2 instance;

    /** The LDAP user manager, or null when no LDAP directory is configured. */
    public static LDAPUserManagerV2 getInstance() {
        return instance;
    }

    public static synchronized LDAPUserManagerV2 configure() {
        if (instance == null) {
            instance = new LDAPUserManagerV2();
        }
        return instance;
    }

    public static synchronized void unconfigure() {
        instance = null;
    }
}
