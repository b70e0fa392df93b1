// Stand-in for the host server's class (not served by any registry): only the members this project calls.
package com.wm.app.b2b.server.ldap;

import com.wm.app.b2b.server.User;

/**
 * A user that comes from an LDAP directory.
 */
public class LUser extends User {
}
