// Stand-in for the host server's class (not served by any registry): only the members this project calls.
package com.wm.app.b2b.server.ldap;

/**
 * The host's LDAP user manager; it exists only while an LDAP directory is configured, which the
 * stand-in host never does.
 */
public class LDAPUserManagerV2 {

    private static volatile LDAPUserManagerV2 instance;

    /** The LDAP user manager, or null when no LDAP directory is configured. */
    public static LDAPUserManagerV2 getInstance() {
        return instance;
    }
}
