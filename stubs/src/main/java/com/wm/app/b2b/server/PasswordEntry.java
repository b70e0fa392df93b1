// Stand-in for the host server's class (not served by any registry): only the members this project calls.
package com.wm.app.b2b.server;

/**
 * One former password (hashed) of a user, with the time it was put into the history.
 */
public class PasswordEntry {

    private final String hashedPassword;
    private final long createdOn;

    public PasswordEntry(String hashedPassword) {
        this.hashedPassword = hashedPassword;
        this.createdOn = System.currentTimeMillis();
    }
}
