// Stand-in for the host server's class (not served by any registry): only the members this project calls.
package com.wm.app.b2b.server;

/**
 * A user that an external identity provider vouches for.
 */
public class IDProviderUser extends User {
}
