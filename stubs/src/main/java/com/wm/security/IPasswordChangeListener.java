// Stand-in for the host server's class (not served by any registry): only the members this project calls.
package com.wm.security;

/**
 * Told by the host when a user's password changes.
 */
public interface IPasswordChangeListener {

    /**
     * @param username the login name of the user
     * @param passwordHash the new password, hashed as the host stores it
     */
    void passwordChanged(String username, String passwordHash);
}
